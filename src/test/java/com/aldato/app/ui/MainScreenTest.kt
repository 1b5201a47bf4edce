/*
 * Drives MainActivity through the Compose test rule under Robolectric. It covers status and list
 * texts, permission prompts, starting the service, the rule editor dialog, toggling, deleting and
 * restoring rules, mode and settings controls, and voiceprint enrollment from a fake microphone.
 * Each test sets permissions, launches the activity, and finds nodes by their resource strings,
 * scrolling the main lazy list to reach items off screen. Assertions read the repository's stored
 * config, so UI actions are checked against saved state.
 */
package com.aldato.app.ui

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.aldato.app.R
import com.aldato.app.audio.DetectionBus
import com.aldato.app.data.ActionType
import com.aldato.app.data.AppConfig
import com.aldato.app.data.ListeningMode
import com.aldato.app.data.Rule
import com.aldato.app.data.RuleRepository
import com.aldato.app.data.defaultRules
import com.aldato.app.service.SoundControlService
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The rule is empty because ActivityScenario launches the activity. The rule only finds and
     * waits on its composition.
     */
    @get:JUnitRule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo get() = RuleRepository.get(app)
    /**
     * Kept so tearDown can close the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // The repository and the bus outlive a test, so each test starts from the factory state.
    @Before fun reset() {
        repo.update { AppConfig() }
        repo.serviceEnabled = false
    }

    @After fun tearDown() {
        scenario?.close()
        ShadowAudioRecord.clearSource()
        // Takes the shared DetectionBus through a start and a stop after each test, since the bus
        // outlives the test just as the repository does.
        DetectionBus.onServiceStarted()
        DetectionBus.onServiceStopped()
    }

    /** Grants every runtime permission but [denied], then opens the app. */
    private fun launch(vararg denied: String) {
        // Grants first, then denies, so any permission passed as denied overrides the grant.
        shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS, CALL_PHONE)
        shadowOf(app).denyPermissions(*denied)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Scrolls the main list to the node with [text]. */
    private fun onList(text: String): SemanticsNodeInteraction {
        // The node with a scroll-to-node action is the main lazy list. Scrolling there composes
        // the target item, so onNodeWithText can find it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /**
     * Limits the match to nodes inside a dialog, so the same text on the main screen does not also
     * match.
     */
    private fun onDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Null when no rule has that id, for example after a delete.
     */
    private fun rule(id: String) = repo.config.value.rules.firstOrNull { it.id == id }

    @Test fun opensOnTheScreenAndShowsTheEngine() {
        launch()
        compose.onNodeWithText(str(R.string.app_name)).assertExists()
        listOf(
            R.string.status_stopped, R.string.permission_battery, R.string.section_mode, R.string.mode_claps,
            R.string.section_rules, R.string.restore_defaults, R.string.section_settings,
            R.string.setting_voice_tolerance, R.string.footer_tip, R.string.start_listening,
        ).forEach { onList(str(it)).assertExists() }

        onList(str(R.string.start_listening)).performClick()
        // All permissions are granted, so Start goes straight to starting the service.
        assertEquals(SoundControlService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        DetectionBus.onServiceStarted()
        DetectionBus.onListeningChanged(true)
        // The test expects -52.4 to display as -52 in the noise meter and -40 as the threshold.
        DetectionBus.onTelemetry(-20f, -52.4f, -40f, 0)
        DetectionBus.onHeard("hola")
        // The error shows exactly as sent, not through a string resource.
        DetectionBus.onError("sin micro")
        listOf(
            str(R.string.status_listening), str(R.string.stop_listening), str(R.string.meter_noise, -52),
            str(R.string.meter_threshold, -40), str(R.string.status_heard, "hola"), "sin micro",
        ).forEach { onList(it).assertExists() }
    }

    @Test fun missingPermissionsShowPromptsAndStartAsksForTheMicrophone() {
        repo.upsertRule(Rule(id = "call", claps = 5, action = ActionType.CALL_PHONE, phoneNumber = "600"))
        // Notifications stay granted while the mic and call permissions are denied. The call
        // prompt is expected because a call rule exists.
        launch(RECORD_AUDIO, CALL_PHONE)
        listOf(R.string.permission_mic, R.string.permission_battery, R.string.permission_overlay, R.string.permission_call)
            .forEach { onList(str(it)).assertExists() }
        // Notifications are granted, so their prompt must be absent.
        compose.onNodeWithText(str(R.string.permission_notifications)).assertDoesNotExist()

        onList(str(R.string.start_listening)).performClick()
        scenario!!.onActivity {
            // Without the mic permission, Start must request RECORD_AUDIO instead of starting the
            // service.
            assertTrue(RECORD_AUDIO in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun grantingNotificationsWhileListeningKeepsListening() {
        launch(POST_NOTIFICATIONS)
        DetectionBus.onServiceStarted()
        onList(str(R.string.permission_grant)).performClick()
        scenario!!.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            // Answers the request with only RECORD_AUDIO granted and every other permission,
            // including notifications, denied.
            val results = request.requestedPermissions.map { p -> if (p == RECORD_AUDIO) PERMISSION_GRANTED else PERMISSION_DENIED }
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
        }
        // Denying notifications while the service runs must not stop it.
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test fun addsAFiveClapCallRuleOnlyOnceTheDraftIsValid() {
        launch()
        compose.onNodeWithText(str(R.string.add_rule)).performClick()
        val save = onDialog(str(R.string.save))

        // Three claps are already taken by the torch rule.
        onDialog("3").performScrollTo().performClick()
        onDialog(str(R.string.rule_conflict)).assertExists()
        save.assertIsNotEnabled()

        onDialog("5").performScrollTo().performClick()
        onDialog(str(R.string.action_call)).performScrollTo().performClick()
        // A call action without a number is incomplete. Scrolling to the message also asserts that
        // it is shown.
        onDialog(str(R.string.rule_incomplete)).performScrollTo()
        save.assertIsNotEnabled()

        // The only text field in the dialog at this point is the phone number.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("600123456")
        save.assertIsEnabled().performClick()

        val saved = repo.config.value.rules.single { it.action == ActionType.CALL_PHONE }
        assertEquals(5, saved.claps)
        assertEquals("600123456", saved.phoneNumber)
        // The list row shows the action label and the number joined by a middle dot.
        onList("${str(R.string.action_call)} · 600123456").assertExists()
    }

    @Test fun togglesDeletesAndRestoresRules() {
        launch()
        val find = str(R.string.action_find_phone)
        onList(find)
        // Clicks the switch inside the find-phone row. The find rule ends up enabled after one
        // click, so by default it is disabled.
        compose.onNode(isToggleable() and hasAnyAncestor(hasText(find))).performClick()
        assertTrue(rule("find")!!.enabled)

        // Clicking the row's text opens the rule's dialog, where Delete removes the rule.
        compose.onNodeWithText(find).performClick()
        onDialog(str(R.string.rule_delete)).performScrollTo().performClick()
        assertNull(rule("find"))
        compose.onNodeWithText(find).assertDoesNotExist()

        onList(str(R.string.restore_defaults)).performClick()
        // Restore replaces the whole list with defaultRules, in the same order.
        assertEquals(defaultRules(), repo.config.value.rules)
        onList(find).assertExists()
    }

    @Test fun pickingVoiceModeShowsItsWarning() {
        launch()
        onList(str(R.string.mode_voice)).performClick()
        assertEquals(ListeningMode.VOICE, repo.config.value.listeningMode)
        onList(str(R.string.mode_voice_warning)).assertExists()
    }

    @Test fun sensitivitySliderAndSwitchesChangeTheConfig() {
        launch()
        // Identifies the sensitivity slider as the node whose progress range is exactly 0 to 1.
        val sensitivity = SemanticsMatcher("sensitivity slider") {
            it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == 0f..1f
        }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(sensitivity)
        // SetProgress passes 0.8 to the slider's setter. The stored value is compared within 0.01.
        compose.onNode(sensitivity).performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        assertEquals(0.8f, repo.config.value.sensitivity, 0.01f)

        // Each click flips a switch: haptic feedback goes from on to off, and start-on-boot from
        // off to on.
        onList(str(R.string.setting_haptic)).performClick()
        onList(str(R.string.setting_start_on_boot)).performClick()
        assertFalse(repo.config.value.hapticFeedback)
        assertTrue(repo.config.value.startOnBoot)
    }

    // Fed to AudioRecord.read: silence, or with [voiced] a 0.8 s vowel-like tone after 0.5 s.
    @Volatile private var voiced = false
    /**
     * The running sample index into the fake signal; setting it to 0 replays from time zero.
     * Volatile because the fake microphone reads on another thread while the test writes.
     */
    @Volatile private var sample = 0

    private fun pcm(n: Int): Short {
        // Converts the sample index to seconds at 16 kHz.
        val t = n / 16_000.0
        if (!voiced || t < 0.5 || t > 1.3) return 0
        // The pitch wobbles between 110 and 170 Hz three times a second. The second and third
        // harmonics are weighted 0.5 and 0.3, so the peak is at most 5000 × 1.8 = 9000.
        val f0 = 140.0 + 30.0 * sin(2 * PI * 3 * t)
        return (5000 * (sin(2 * PI * f0 * t) + 0.5 * sin(4 * PI * f0 * t) + 0.3 * sin(6 * PI * f0 * t))).toInt().toShort()
    }

    /** Runs the main looper (and with it the 350 ms hand-over delay) until [text] shows. */
    private fun waitFor(text: String) {
        // Up to 1000 rounds of 50 ms of looper time plus 10 ms of real sleep. Recording threads
        // get wall-clock time while delayed main-looper tasks come due.
        repeat(1000) {
            if (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        throw AssertionError("\"$text\" never showed")
    }

    @Test fun voiceprintRuleRecordsTakesAndReportsSilence() {
        // Each read fills the buffer from pcm with an increasing sample index, so signal time
        // advances only as the app reads.
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = pcm(sample++)
                return sizeInShorts
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
        launch()
        compose.onNodeWithText(str(R.string.add_rule)).performClick()
        onDialog(str(R.string.trigger_voiceprint)).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("luz")
        // A voiceprint trigger needs a recorded command. This button opens the enrollment dialog.
        onDialog(str(R.string.rule_record_command)).performScrollTo().performClick()
        onDialog(str(R.string.enroll_title)).assertExists()

        onDialog(str(R.string.enroll_record_take, 1, 3)).performClick()
        // voiced is still false, so the take is all zeros and the enroller must report silence.
        waitFor(str(R.string.enroll_error_silence))

        voiced = true
        sample = 0
        onDialog(str(R.string.enroll_record_take, 1, 3)).performClick()
        // After a voiced take the button moves on to take 2 of 3, which shows the first take was
        // accepted.
        waitFor(str(R.string.enroll_record_take, 2, 3))
    }
}
