/*
 * Holds the main screen's fixed UI pieces as composable lambdas. Each lambda lives in an object
 * property, so the same instance is passed on every recomposition. Receiver types match the slot
 * each piece fills: a lazy list item or a row of button content.
 */
package com.aldato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.aldato.app.R

// Stateless composable lambdas shared by the main screen.
internal object MainScreenSlots {
    val appNameTitle: @Composable (() -> Unit) = { Text(stringResource(R.string.app_name)) }
    /**
     * Reuses appNameTitle as the title slot. The surface colour is read from the theme during
     * composition, so the bar follows theme changes.
     */
    val mainTopAppBar: @Composable (() -> Unit) = {
        TopAppBar(
            title = appNameTitle,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
        )
    }
    val addRuleText: @Composable (() -> Unit) = { Text(stringResource(R.string.add_rule)) }
    /**
     * A null contentDescription gives the icon no accessibility label of its own.
     */
    val addIcon: @Composable (() -> Unit) = { Icon(Icons.Rounded.Add, contentDescription = null) }
    /**
     * The LazyItemScope receiver lets this and the next lambdas be passed directly as item content
     * in a lazy list.
     */
    val sectionModeTitle: @Composable (LazyItemScope.() -> Unit) = {
        SectionTitle(stringResource(R.string.section_mode))
    }
    val sectionRulesTitle: @Composable (LazyItemScope.() -> Unit) = {
        SectionTitle(stringResource(R.string.section_rules))
    }
    val rulesEmptyMessage: @Composable (LazyItemScope.() -> Unit) = {
        MessageCard(stringResource(R.string.rules_empty), Tone.NEUTRAL)
    }
    val sectionSettingsTitle: @Composable (LazyItemScope.() -> Unit) = {
        SectionTitle(stringResource(R.string.section_settings))
    }
    val footerTip: @Composable (LazyItemScope.() -> Unit) = {
        Text(stringResource(R.string.footer_tip), style = MaterialTheme.typography.bodySmall)
    }
    /**
     * The RowScope receiver fits button content. The 18.dp icon and 8.dp spacer sit before the
     * text label.
     */
    val restoreDefaultsButton: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.restore_defaults))
    }
}
