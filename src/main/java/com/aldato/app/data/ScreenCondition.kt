package com.aldato.app.data

import androidx.annotation.StringRes
import com.aldato.app.R

/**
 * Estado de pantalla en que se activa la acción.
 */
enum class ScreenCondition(@StringRes val labelRes: Int) {
    ALWAYS(R.string.condition_always),
    SCREEN_OFF(R.string.condition_screen_off),
    SCREEN_ON(R.string.condition_screen_on);

    /**
     * The when covers every constant, so a new constant won't compile until it is matched here.
     */
    fun matches(screenOn: Boolean): Boolean = when (this) {
        ALWAYS -> true
        SCREEN_OFF -> !screenOn
        SCREEN_ON -> screenOn
    }
}
