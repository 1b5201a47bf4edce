package com.aldato.app.data

import androidx.annotation.StringRes
import com.aldato.app.R

/**
 * Tipo de trigger de una regla, con su etiqueta y su descripción.
 */
enum class TriggerType(
    @StringRes val labelRes: Int,
    @StringRes val descriptionRes: Int,
) {
    /**
     * Each constant needs both a label and a description string resource, in that order.
     */
    CLAPS(R.string.trigger_claps, R.string.trigger_claps_desc),
    VOICEPRINT(R.string.trigger_voiceprint, R.string.trigger_voiceprint_desc),
    VOICE(R.string.trigger_voice, R.string.trigger_voice_desc),
}
