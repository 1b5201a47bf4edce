package com.aldato.app.data

import androidx.annotation.StringRes
import com.aldato.app.R

/**
 * Accion que ejecuta una regla, con su etiqueta y su descripción.
 */
enum class ActionType(
    @StringRes val labelRes: Int,
    @StringRes val descriptionRes: Int,
    /** Solo la llamada necesita un numero de telefono. */
    val needsPhoneNumber: Boolean = false,
) {
    WAKE_SCREEN(R.string.action_wake_screen, R.string.action_wake_screen_desc),
    TOGGLE_FLASHLIGHT(R.string.action_flashlight, R.string.action_flashlight_desc),
    CALL_PHONE(R.string.action_call, R.string.action_call_desc, needsPhoneNumber = true),
    FIND_PHONE(R.string.action_find_phone, R.string.action_find_phone_desc),
    VIBRATE(R.string.action_vibrate, R.string.action_vibrate_desc),
    MEDIA_PLAY_PAUSE(R.string.action_media_play, R.string.action_media_play_desc),
    MEDIA_NEXT(R.string.action_media_next, R.string.action_media_next_desc),
    MEDIA_PREVIOUS(R.string.action_media_previous, R.string.action_media_previous_desc),
}
