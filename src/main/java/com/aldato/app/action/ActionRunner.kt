/*
 * Runs the device action chosen by each rule: waking the screen, toggling the torch, dialing, a
 * looping find-phone alarm, vibration and media keys. run picks the branch from the rule's action,
 * and any exception is logged rather than thrown. The torch callback is registered at construction
 * and keeps torchOn matched to the system, so a toggle flips the real torch state. One main-looper
 * handler delivers that callback and runs the delayed wake lock release and the delayed alarm
 * stop. release should be called at the end to stop the alarm, drop the callback and clear pending
 * tasks.
 */
package com.aldato.app.action

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent

import androidx.core.content.ContextCompat

import com.aldato.app.data.ActionType
import com.aldato.app.data.Rule

/**
 * Ejecuta la accion asociada a cada regla.
 *
 * Las acciones corren en el hilo principal; los errores se registran y no se
 * propagan.
 */
class ActionRunner(
    private val context: Context,
) {

    /**
     * Main-looper handler that delivers torch callbacks and runs the delayed wake lock release and
     * the alarm timeout.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val cameraManager = context.getSystemService(CameraManager::class.java)
    private val audioManager = context.getSystemService(AudioManager::class.java)

    /**
     * Non-null only while the find-phone alarm is playing, so playFindPhoneAlarm uses it to choose
     * between starting and stopping.
     */
    private var alarmPlayer: MediaPlayer? = null

    /**
     * Set only by torchCallback, and false until the first callback arrives.
     */
    private var torchOn = false

    /**
     * A single stored instance, so stopAlarm can cancel the pending timeout with removeCallbacks.
     */
    private val stopAlarmRunnable = Runnable { stopAlarm() }

    // Sigue el estado real de la linterna para poder alternarla.
    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            torchOn = enabled
        }
    }

    init {
        registerTorchCallback()
    }

    /** Ejecuta la accion de la regla. */
    fun run(rule: Rule) {
        try {
            when (rule.action) {
                ActionType.WAKE_SCREEN -> wakeScreen()
                ActionType.TOGGLE_FLASHLIGHT -> toggleFlashlight()
                ActionType.CALL_PHONE -> callPhone(rule.phoneNumber)
                ActionType.FIND_PHONE -> playFindPhoneAlarm()
                ActionType.VIBRATE -> vibrate(VIBRATE_MS)
                ActionType.MEDIA_PLAY_PAUSE -> sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                ActionType.MEDIA_NEXT -> sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
                ActionType.MEDIA_PREVIOUS -> sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fallo al ejecutar ${rule.action}", e)
        }
    }

    fun release() {
        stopAlarm()
        unregisterTorchCallback()
        // Drops any delayed work still queued, including wake lock releases that have not run yet.
        handler.removeCallbacksAndMessages(null)
    }

    private fun wakeScreen() {
        val pm = context.getSystemService(PowerManager::class.java) ?: return
        // If the screen is already on, no wake lock is taken and no activity is launched.
        if (pm.isInteractive) return
        runCatching {
            @Suppress("DEPRECATION")
            val wake = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "ActionRunner:wakeScreen"
            )
            // The timed acquire lets the system drop the lock after SCREEN_WAKE_MS even if the
            // posted release never runs.
            wake.acquire(SCREEN_WAKE_MS)
            // Liberar tambien de forma explicita al vencer el plazo.
            handler.postDelayed({ runCatching { if (wake.isHeld) wake.release() } }, SCREEN_WAKE_MS)
        }.onFailure { Log.w(TAG, "No se pudo pedir el wake lock de pantalla", it) }
        // WakeActivity is launched only when overlay permission is granted; otherwise only the
        // wake lock acts.
        if (Settings.canDrawOverlays(context)) {
            runCatching {
                val intent = Intent(context, WakeActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
                context.startActivity(intent)
            }.onFailure { Log.w(TAG, "No se pudo lanzar WakeActivity", it) }
        }
    }

    private fun callPhone(number: String?) {
        if (number.isNullOrBlank()) {
            Log.w(TAG, "Regla de llamada sin numero configurado")
            return
        }
        // A null audioManager gives a null mode, which matches none of the three modes, so dialing
        // goes ahead.
        val mode = audioManager?.mode
        if (mode == AudioManager.MODE_IN_CALL ||
            mode == AudioManager.MODE_IN_COMMUNICATION ||
            mode == AudioManager.MODE_RINGTONE
        ) {
            Log.w(TAG, "Ya hay una llamada en curso, no se marca de nuevo")
            return
        }
        // Turns the screen on before the call activity starts.
        wakeScreen()
        // Sin permiso de llamada se abre el marcador con el numero.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        val action = if (granted) Intent.ACTION_CALL else Intent.ACTION_DIAL
        val intent = Intent(action, Uri.fromParts("tel", number, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "No se pudo iniciar la llamada", it) }
    }

    private fun toggleFlashlight() {
        val manager = cameraManager ?: return
        // No camera reports FLASH_INFO_AVAILABLE as true, so the method logs and does nothing.
        val cameraId = flashCameraId(manager) ?: run {
            Log.w(TAG, "Este dispositivo no tiene flash")
            return
        }
        try {
            // Requests the opposite of the last reported state. torchOn itself changes only when
            // the callback fires.
            manager.setTorchMode(cameraId, !torchOn)
        } catch (e: CameraAccessException) {
            Log.w(TAG, "No se pudo cambiar la linterna", e)
        }
    }

    private fun flashCameraId(manager: CameraManager): String? {
        return try {
            // Takes the first camera id whose flash characteristic is true; a null value compares
            // unequal and is skipped.
            manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        } catch (e: CameraAccessException) {
            Log.w(TAG, "No se pudo consultar las camaras", e)
            null
        }
    }

    private fun registerTorchCallback() {
        // If registration fails, torchOn stays false, so every toggle then requests the torch on.
        runCatching { cameraManager?.registerTorchCallback(torchCallback, handler) }
    }

    private fun unregisterTorchCallback() {
        runCatching { cameraManager?.unregisterTorchCallback(torchCallback) }
    }

    private fun playFindPhoneAlarm() {
        // A second trigger while the alarm plays stops it, which makes FIND_PHONE a toggle.
        if (alarmPlayer != null) {
            stopAlarm()
            return
        }

        // Uses the default alarm sound, falls back to the default ringtone, and plays nothing if
        // neither exists.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: return

        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(context, uri)
            player.isLooping = true
            // A playback error stops and releases the player; returning true marks the error as
            // handled.
            player.setOnErrorListener { _, _, _ ->
                stopAlarm()
                true
            }
            player.prepare()
            player.start()
        } catch (e: Exception) {
            // On failure the player is released here, alarmPlayer stays null, and no timeout is
            // scheduled.
            Log.w(TAG, "No se pudo reproducir la alarma", e)
            runCatching { player.release() }
            return
        }

        // Stored only after start succeeds; the timeout stops playback after FIND_PHONE_MS unless
        // it is stopped earlier.
        alarmPlayer = player
        vibrate(VIBRATE_MS)
        handler.postDelayed(stopAlarmRunnable, FIND_PHONE_MS)
    }

    private fun stopAlarm() {
        // Cancels the timeout first, so this still clears a queued stop when nothing is playing.
        handler.removeCallbacks(stopAlarmRunnable)
        val player = alarmPlayer ?: return
        // Cleared before stopping, so a re-entrant call, such as one from the error listener,
        // returns early.
        alarmPlayer = null
        runCatching {
            if (player.isPlaying) player.stop()
            player.release()
        }
    }

    fun vibrate(durationMs: Long) {
        // Android 12 and later get the vibrator from VibratorManager; older versions read the
        // Vibrator service directly.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
        if (vibrator == null) return
        if (!vibrator.hasVibrator()) return
        // createOneShot rejects durations that are zero or negative; callers here pass VIBRATE_MS,
        // which is 60 ms.
        vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun sendMediaKey(keyCode: Int) {
        val am = audioManager ?: return
        val now = SystemClock.uptimeMillis()
        // A down event and an up event with the same timestamp form one key press for the active
        // media session.
        am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
    }

    private companion object {
        const val TAG = "ActionRunner"
        /**
         * 20 s alarm limit; SCREEN_WAKE_MS, 10 s, serves as both the lock timeout and the delay of
         * the posted release.
         */
        const val FIND_PHONE_MS = 20_000L
        const val VIBRATE_MS = 60L
        const val SCREEN_WAKE_MS = 10_000L
    }
}
