/*
 * Checks that ActionRunner carries out each kind of rule action against Robolectric's shadow
 * system services: the torch, waking the screen, phone calls, vibration, the find-phone alarm and
 * media keys. Each test builds a Rule holding only the action, plus a number for calls. It runs
 * the rule through one shared runner, then drains the main looper before it inspects the shadows.
 * The runner is released after every test.
 */
package com.aldato.app.action

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.PowerManager
import android.os.VibratorManager
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.aldato.app.data.ActionType
import com.aldato.app.data.Rule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ActionRunnerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val runner = ActionRunner(app)

    /**
     * The rule id reuses the action's name. Idling the main looper lets any work the runner queued
     * there finish before the assertions.
     */
    private fun run(action: ActionType, phone: String? = null) {
        runner.run(Rule(id = action.name, action = action, phoneNumber = phone))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A getter, so each read returns the shadow of the current default vibrator.
     */
    private val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

    @After
    fun release() = runner.release()

    @Test
    fun flashlightTogglesTheTorch() {
        val camera = app.getSystemService(CameraManager::class.java)!!
        // Registers camera "0" with a flash unit, so the torch action has a camera to switch.
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camera).addCamera("0", flash)

        run(ActionType.TOGGLE_FLASHLIGHT)
        // Two runs show it toggles: first off to on, then back to off.
        assertTrue(shadowOf(camera).getTorchMode("0"))
        run(ActionType.TOGGLE_FLASHLIGHT)
        assertFalse(shadowOf(camera).getTorchMode("0"))
    }

    @Test
    fun wakeScreenStartsWakeActivityOnlyWhenOffAndAllowedOverOtherApps() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java)!!)
        // Overlay permission is granted, so only the interactive state decides. While the screen
        // is interactive, nothing is started.
        ShadowSettings.setCanDrawOverlays(true)
        power.setIsInteractive(true)
        run(ActionType.WAKE_SCREEN)
        // nextStartedActivity removes the intent it returns, so each check sees only what the
        // latest run started.
        assertNull(shadowOf(app).nextStartedActivity)

        power.setIsInteractive(false)
        run(ActionType.WAKE_SCREEN)
        assertEquals(WakeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun callPhoneCallsWithPermissionDialsWithoutAndNeedsANumber() {
        // With no phone number, no activity is started at all.
        run(ActionType.CALL_PHONE, phone = null)
        assertNull(shadowOf(app).nextStartedActivity)

        // Without the CALL_PHONE permission, the runner falls back to the dialer with a tel: URI
        // built from the number.
        run(ActionType.CALL_PHONE, phone = "600123456")
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:600123456", it.dataString)
        }

        // Once the permission is granted, the same rule uses ACTION_CALL and places the call
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        run(ActionType.CALL_PHONE, phone = "600123456")
        assertEquals(Intent.ACTION_CALL, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun vibrateAndFindPhoneUseVibratorAndAlarm() {
        run(ActionType.VIBRATE)
        // The vibrate action is expected to vibrate for 60 ms.
        assertEquals(60L, vibrator.milliseconds)

        val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // The default alarm URI is registered with ShadowMediaPlayer so the player can load it.
        // The create listener captures the player the runner builds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), ShadowMediaPlayer.MediaInfo())
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        run(ActionType.FIND_PHONE)
        assertTrue(player!!.isPlaying)
        assertTrue(player!!.isLooping)
        // Una segunda vez apaga la alarma.
        run(ActionType.FIND_PHONE)
        // The END state means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun mediaActionsSendOneKeyPress() {
        // Each media action must send exactly one key-down and one key-up for its key code, in
        // order. The expected list builds these pairs for the three keys.
        val audio = shadowOf(app.getSystemService(AudioManager::class.java)!!)
        run(ActionType.MEDIA_PLAY_PAUSE)
        run(ActionType.MEDIA_NEXT)
        run(ActionType.MEDIA_PREVIOUS)
        assertEquals(
            listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                .flatMap { listOf(KeyEvent.ACTION_DOWN to it, KeyEvent.ACTION_UP to it) },
            audio.dispatchedMediaKeyEvents.map { it.action to it.keyCode },
        )
    }
}
