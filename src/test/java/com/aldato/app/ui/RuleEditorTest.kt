/*
 * Launches MainActivity under Robolectric, opens the rule editor with a voice trigger, types a
 * phrase and expects the phrase-conflict message with saving disabled.
 */
package com.aldato.app.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.aldato.app.R
import com.aldato.app.resetRuleRepository
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleEditorTest {
    /**
     * Kotlin runs initializers in declaration order, so the repository is reset before the compose
     * rule exists.
     */
    init {
        resetRuleRepository()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves labels through the activity so lookups match the displayed text.
     */
    private fun text(id: Int) = compose.activity.getString(id)

    @Test
    fun phraseThatDiffersOnlyInCaseAndPunctuationIsADuplicate() {
        // Las reglas de fabrica ya tienen la frase "enciende la linterna".
        compose.onNodeWithText(text(R.string.add_rule)).performClick()
        compose.onNodeWithText(text(R.string.trigger_voice)).performClick()
        // Differs from the factory phrase only in case, punctuation and a doubled space.
        compose.onNode(hasSetTextAction()).performTextInput("¡Enciende  la Linterna!")
        compose.onNodeWithText(text(R.string.rule_conflict_phrase)).assertExists()
        compose.onNodeWithText(text(R.string.save)).assertIsNotEnabled()
    }
}
