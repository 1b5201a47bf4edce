package com.aldato.app.data

import androidx.annotation.StringRes
import com.aldato.app.R

/**
 * Que escucha el servicio: palmadas, frases habladas o ambas cosas.
 */
enum class ListeningMode(
    @StringRes val labelRes: Int,
    @StringRes val descriptionRes: Int,
    /** Aviso que acompaña al modo elegido, si lo tiene. */
    @StringRes val warningRes: Int? = null,
) {
    CLAPS(R.string.mode_claps, R.string.mode_claps_desc),
    VOICE(R.string.mode_voice, R.string.mode_voice_desc, R.string.mode_voice_warning),
    BOTH(R.string.mode_both, R.string.mode_both_desc, R.string.mode_both_warning);

    val listensForClaps: Boolean get() = this != VOICE
    val listensForVoice: Boolean get() = this != CLAPS
}
