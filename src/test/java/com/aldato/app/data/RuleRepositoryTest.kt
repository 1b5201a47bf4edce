/*
 * Tests that RuleRepository saves its config to the app's shared preferences and cleans up what it
 * reads back. Before each test the singleton is cleared, so the next get() builds a fresh instance
 * from storage. This is how a restart is simulated.
 */
package com.aldato.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.aldato.app.resetRuleRepository
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuleRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun forgetInstance() = resetRuleRepository()

    /**
     * Writes raw JSON straight under the preferences file and key the repository reads, skipping
     * its own writer. commit is synchronous, so the value is stored before the repository loads.
     */
    private fun storeRules(json: String) = context.getSharedPreferences("control_por_sonido", Context.MODE_PRIVATE)
        .edit().putString("rules", json).commit()

    @Test
    fun rulesAndSettingsSurviveANewInstance() {
        val call = Rule(id = "call", claps = 5, action = ActionType.CALL_PHONE, phoneNumber = "600123456")
        RuleRepository.get(context).apply {
            upsertRule(call)
            deleteRule("wake")
            setRuleEnabled("torch", false)
            setListeningMode(ListeningMode.BOTH)
            update { it.copy(sensitivity = 0.8f, voiceprintTolerance = 2f, startOnBoot = true, hapticFeedback = false) }
            serviceEnabled = true
        }
        val saved = RuleRepository.get(context).config.value

        // Dropping the instance makes the next get parse storage. Equal configs therefore show
        // that every change in the block above was saved.
        resetRuleRepository()
        val reloaded = RuleRepository.get(context)
        assertEquals(saved, reloaded.config.value)
        assertEquals(call, reloaded.config.value.rules.single { it.id == "call" })
        assertEquals(false, reloaded.config.value.rules.single { it.id == "torch" }.enabled)
        assertEquals(true, reloaded.serviceEnabled)
    }

    @Test
    fun storedRulesAreClampedAndUnknownActionsSkipped() {
        storeRules(
            """[{"id":"a","claps":7,"action":"VIBRATE"},{"id":"b","claps":0,"action":"MEDIA_NEXT"},
               {"id":"c","claps":3,"action":"LAUNCH_ROCKET"},"basura"]"""
        )
        val rules = RuleRepository.get(context).config.value.rules
        // Claps outside the allowed range are clamped: 7 becomes 5 and 0 becomes 2. The rule with
        // an unknown action and the bare string element are skipped. The remaining rules come back
        // in clap order.
        assertEquals(listOf("b" to 2, "a" to 5), rules.map { it.id to it.claps })
    }

    @Test
    fun unreadableJsonFallsBackToDefaults() {
        storeRules("{esto no es json")
        // Unparseable JSON yields the default rules. Ids are sorted because only which rules are
        // present matters.
        assertEquals(defaultRules().map { it.id }.sorted(), RuleRepository.get(context).config.value.rules.map { it.id }.sorted())
    }
}
