package com.aldato.app.voice

/** Resultado de una toma de audio. */
sealed interface TakeResult {
    /**
     * Only Success carries frames; the other outcomes have no data.
     */
    data class Success(val frames: List<FloatArray>) : TakeResult
    data object TooShort : TakeResult
    data object Silence : TakeResult
    data object MicrophoneUnavailable : TakeResult
}
