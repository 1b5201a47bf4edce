/*
 * The app's only screen. One scrolling list holds, from top to bottom, the listening status with
 * its start/stop button and live meter, the prompts for missing permissions, the listening mode,
 * the rules and the settings. Every change goes straight to MainViewModel, and the screen only
 * draws the state it reads back, so nothing here keeps its own copy of the configuration. The rule
 * editor and the voice enrollment wizard open as dialogs on top of the list.
 */
package com.aldato.app.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.aldato.app.R
import com.aldato.app.audio.EngineState
import com.aldato.app.data.ActionType
import com.aldato.app.data.AppConfig
import com.aldato.app.data.ListeningMode
import com.aldato.app.ui.MainScreenSlots.addIcon
import com.aldato.app.ui.MainScreenSlots.addRuleText
import com.aldato.app.ui.MainScreenSlots.footerTip
import com.aldato.app.ui.MainScreenSlots.mainTopAppBar
import com.aldato.app.ui.MainScreenSlots.restoreDefaultsButton
import com.aldato.app.ui.MainScreenSlots.rulesEmptyMessage
import com.aldato.app.ui.MainScreenSlots.sectionModeTitle
import com.aldato.app.ui.MainScreenSlots.sectionRulesTitle
import com.aldato.app.ui.MainScreenSlots.sectionSettingsTitle
import kotlin.math.roundToInt

/**
 * The permission callbacks only launch the system request or settings screen. The results come
 * back through viewModel.permissions, which MainActivity refreshes on every resume.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onToggleListening: () -> Unit,
    onRequestPermissions: () -> Unit,
    onRequestNotifications: () -> Unit,
    onRequestBattery: () -> Unit,
    onRequestOverlay: () -> Unit,
    onRequestCall: () -> Unit,
) {
    val config by viewModel.config.collectAsState()
    val engine by viewModel.engine.collectAsState()
    val permissions by viewModel.permissions.collectAsState()
    val editingRule by viewModel.editingRule.collectAsState()
    val enrollment by viewModel.enrollment.collectAsState()

    // The overlay and call prompts matter only while an enabled rule would need them, so a
    // disabled wake-screen or call rule asks for nothing.
    val needsOverlay = config.rules.any { it.enabled && it.action == ActionType.WAKE_SCREEN }
    val needsCall = config.rules.any { it.enabled && it.action == ActionType.CALL_PHONE }

    Scaffold(
        topBar = mainTopAppBar,
        // The icon and label go in the plain content slot: the text/icon overload hides its label
        // from accessibility in this Material3 version, and the icon is decorative.
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = viewModel::startCreating) {
                addIcon()
                Spacer(Modifier.width(12.dp))
                addRuleText()
            }
        },
    ) { padding ->
        // The bottom padding leaves room for the floating button, so it never covers the last
        // setting.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { StatusCard(engine, config, onToggleListening) }
            engine.error?.let { error -> item { MessageCard(error, Tone.ERROR) } }

            // Without the microphone nothing can be heard, so that prompt is an error. The others
            // only make some actions or the background listening less dependable.
            if (!permissions.microphone) item {
                PermissionCard(R.string.permission_mic, R.string.permission_mic_desc, R.string.permission_grant, Tone.ERROR, onRequestPermissions)
            }
            if (!permissions.notifications) item {
                PermissionCard(R.string.permission_notifications, R.string.permission_notifications_desc, R.string.permission_grant, Tone.NEUTRAL, onRequestNotifications)
            }
            if (!permissions.batteryUnrestricted) item {
                PermissionCard(R.string.permission_battery, R.string.permission_battery_desc, R.string.permission_open_settings, Tone.WARNING, onRequestBattery)
            }
            if (needsOverlay && !permissions.overlay) item {
                PermissionCard(R.string.permission_overlay, R.string.permission_overlay_desc, R.string.permission_open_settings, Tone.WARNING, onRequestOverlay)
            }
            // Without the permission a call rule only opens the dialer with the number.
            if (needsCall && !permissions.call) item {
                PermissionCard(R.string.permission_call, R.string.permission_call_desc, R.string.permission_grant, Tone.WARNING, onRequestCall)
            }

            item(content = sectionModeTitle)
            items(ListeningMode.entries) { mode ->
                ModeRow(mode, selected = config.listeningMode == mode, onClick = { viewModel.setListeningMode(mode) })
            }
            // Only the chosen mode's warning shows, and CLAPS has none.
            config.listeningMode.warningRes?.let { warning ->
                item { MessageCard(stringResource(warning), Tone.WARNING) }
            }

            item(content = sectionRulesTitle)
            if (config.rules.isEmpty()) item(content = rulesEmptyMessage)
            // Keys follow the rule ids, so a toggled or deleted rule does not shift the state of
            // its neighbours.
            items(config.rules, key = { it.id }) { rule ->
                RuleCard(
                    rule = rule,
                    onToggle = { viewModel.setRuleEnabled(rule.id, it) },
                    onClick = { viewModel.startEditing(rule) },
                )
            }
            item { OutlinedButton(onClick = viewModel::restoreDefaults, content = restoreDefaultsButton) }

            item(content = sectionSettingsTitle)
            item {
                SwitchSetting(R.string.setting_haptic, R.string.setting_haptic_desc, config.hapticFeedback, viewModel::setHapticFeedback)
            }
            item {
                SwitchSetting(R.string.setting_only_screen_off, R.string.setting_only_screen_off_desc, config.listenOnlyWhenScreenOff, viewModel::setListenOnlyWhenScreenOff)
            }
            item {
                SwitchSetting(R.string.setting_start_on_boot, R.string.setting_start_on_boot_desc, config.startOnBoot, viewModel::setStartOnBoot)
            }
            item {
                SliderSetting(
                    R.string.setting_sensitivity, R.string.setting_sensitivity_desc,
                    config.sensitivity, 0f..1f,
                    R.string.sensitivity_low, R.string.sensitivity_high,
                    viewModel::setSensitivity,
                )
            }
            // Low tolerance is strict, so the slider reads strict on the left and loose on the
            // right. The default of 1.5 sits near the strict end.
            item {
                SliderSetting(
                    R.string.setting_voice_tolerance, R.string.setting_voice_tolerance_desc,
                    config.voiceprintTolerance, TOLERANCE_RANGE,
                    R.string.tolerance_strict, R.string.tolerance_loose,
                    viewModel::setVoiceprintTolerance,
                )
            }
            item(content = footerTip)
        }
    }

    // While the wizard is open the editor is not drawn, but its rule stays in editingRule. Once
    // the wizard closes, the editor comes back with that rule, now marked as recorded if the
    // takes were saved.
    val openEnrollment = enrollment
    val openRule = editingRule
    if (openEnrollment != null) {
        VoiceEnrollmentDialog(
            state = openEnrollment,
            onRecord = viewModel::recordNextTake,
            onRepeat = viewModel::repeatEnrollment,
            onFinish = viewModel::finishEnrollment,
        )
    } else if (openRule != null) {
        RuleEditorDialog(
            rule = openRule,
            existingRules = config.rules,
            onDismiss = viewModel::cancelEditing,
            onSave = viewModel::saveRule,
            onDelete = { viewModel.deleteRule(openRule.id) },
            onRecordVoiceprint = viewModel::startEnrollment,
        )
    }
}

/** Section heading in the primary colour, with a little extra space above it. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** A full-width card with an icon and one message, coloured by how much the message matters. */
@Composable
fun MessageCard(text: String, tone: Tone) {
    Card(modifier = Modifier.fillMaxWidth(), colors = tone.cardColors()) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(tone.icon(), contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The status line, the start/stop button and, while the service runs, the meter. The button only
 * reports the tap; MainActivity decides whether to ask for permissions first.
 */
@Composable
private fun StatusCard(engine: EngineState, config: AppConfig, onToggleListening: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(statusRes(engine, config)), style = MaterialTheme.typography.titleMedium)
            if (engine.running) {
                Spacer(Modifier.height(12.dp))
                LevelMeter(engine)
            }
            engine.lastHeard?.let { heard ->
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.status_heard, heard), style = MaterialTheme.typography.bodyMedium)
            }
            // The last event survives a stop, so it still shows while the service is stopped.
            engine.lastEvent?.let { event ->
                Spacer(Modifier.height(4.dp))
                Text(event, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            Button(onClick = onToggleListening, modifier = Modifier.fillMaxWidth()) {
                Icon(if (engine.running) Icons.Rounded.Stop else Icons.Rounded.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(if (engine.running) R.string.stop_listening else R.string.start_listening))
            }
        }
    }
}

/**
 * Picks the status line. Listening wins over everything else; voice-only listening comes next.
 * A running service that listens to nothing is paused if the screen-off setting is on, since the
 * screen is on while this is shown, and otherwise it is still starting.
 */
@StringRes
private fun statusRes(engine: EngineState, config: AppConfig): Int = when {
    !engine.running -> R.string.status_stopped
    engine.listening -> R.string.status_listening
    engine.voiceActive -> R.string.status_listening_voice
    config.listenOnlyWhenScreenOff -> R.string.status_paused_screen_on
    else -> R.string.status_starting
}

/**
 * Level bar normalised from -60 to 0 dB, like the enrollment bar, with the noise floor and the
 * clap threshold written below it in whole decibels.
 */
@Composable
private fun LevelMeter(engine: EngineState) {
    // The bar turns the primary colour once the level reaches the threshold, which is when a
    // sharp sound there could count as a clap.
    LinearProgressIndicator(
        progress = { ((engine.levelDb + 60f) / 60f).coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth(),
        color = if (engine.levelDb >= engine.thresholdDb) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outline,
    )
    Spacer(Modifier.height(4.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(R.string.meter_noise, engine.noiseDb.roundToInt()), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.meter_threshold, engine.thresholdDb.roundToInt()), style = MaterialTheme.typography.bodySmall)
    }
}

/** A MessageCard with a title and a button that leads to the request or the settings page. */
@Composable
private fun PermissionCard(
    @StringRes title: Int,
    @StringRes description: Int,
    @StringRes button: Int,
    tone: Tone,
    onClick: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = tone.cardColors()) {
        Column(modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(tone.icon(), contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(12.dp))
                Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
            }
            Spacer(Modifier.height(4.dp))
            Text(stringResource(description), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onClick, modifier = Modifier.align(Alignment.End)) { Text(stringResource(button)) }
        }
    }
}

/** One listening mode as a radio row. The whole row is the tap target. */
@Composable
private fun ModeRow(mode: ListeningMode, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves the tap to the row, so the button and the text act as one.
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(mode.labelRes), style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(mode.descriptionRes), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A setting with its title and description and a switch; tapping anywhere on the row flips it. */
@Composable
private fun SwitchSetting(@StringRes title: Int, @StringRes description: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(title), style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(description), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(16.dp))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * A setting with a continuous slider, labelled at both ends. Every move is saved at once, so the
 * running service picks up the new value without a restart.
 */
@Composable
private fun SliderSetting(
    @StringRes title: Int,
    @StringRes description: Int,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    @StringRes startLabel: Int,
    @StringRes endLabel: Int,
    onChange: (Float) -> Unit,
) {
    Column {
        Text(stringResource(title), style = MaterialTheme.typography.bodyLarge)
        Text(stringResource(description), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Slider(value = value, onValueChange = onChange, valueRange = range)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(stringResource(startLabel), style = MaterialTheme.typography.labelSmall)
            Text(stringResource(endLabel), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Errors use the error container, warnings the tertiary one and neutral notes the surface variant. */
@Composable
private fun Tone.cardColors(): CardColors = when (this) {
    Tone.ERROR -> CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    )
    Tone.WARNING -> CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    )
    Tone.NEUTRAL -> CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

private fun Tone.icon(): ImageVector = when (this) {
    Tone.ERROR -> Icons.Rounded.ErrorOutline
    Tone.WARNING -> Icons.Rounded.WarningAmber
    Tone.NEUTRAL -> Icons.Rounded.Info
}

/** Voiceprint tolerance from strict to loose, around VoiceprintMatcher.DEFAULT_TOLERANCE (1.5). */
private val TOLERANCE_RANGE = 1f..3f
