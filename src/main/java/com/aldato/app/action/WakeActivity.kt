/*
 * Shows over the lock screen and turns the display on, then closes itself shortly after becoming
 * visible. onCreate sets up the window, onResume schedules finish after CLOSE_DELAY_MS, and finish
 * suppresses the exit animation.
 */
package com.aldato.app.action

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Actividad breve que enciende la pantalla y se cierra sola.
 */
class WakeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the activity methods; older versions set the matching window flags
        // and also keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume posts another finish after 700 ms.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, CLOSE_DELAY_MS)
    }

    override fun finish() {
        super.finish()
        // Zero animations make the close instant.
        overridePendingTransitionCompat()
    }

    @Suppress("DEPRECATION")
    private fun overridePendingTransitionCompat() {
        overridePendingTransition(0, 0)
    }

    private companion object {
        const val CLOSE_DELAY_MS = 700L
    }
}
