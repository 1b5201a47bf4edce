/*
 * Process-wide holder of the detection engine's status as StateFlows, letting the service write
 * and the UI observe without referencing each other. Every write uses update, an atomic
 * read-modify-write, so concurrent callers do not drop each other's fields.
 */
package com.aldato.app.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object DetectionBus {
    private val _state = MutableStateFlow(EngineState())
    val state = _state.asStateFlow()

    private val _uiVisible = MutableStateFlow(false)
    val uiVisible = _uiVisible.asStateFlow()

    fun setUiVisible(visible: Boolean) {
        _uiVisible.value = visible
    }

    /**
     * Starting clears every field, including lastEvent and error.
     */
    fun onServiceStarted() = _state.update { EngineState(running = true) }

    /**
     * Only lastEvent survives stopping; other fields take the constructor defaults.
     */
    fun onServiceStopped() = _state.update {
        EngineState(running = false, lastEvent = it.lastEvent)
    }

    fun onListeningChanged(listening: Boolean) = _state.update {
        it.copy(listening = listening)
    }

    fun onTelemetry(levelDb: Float, noiseDb: Float, thresholdDb: Float, clapsInBurst: Int) = _state.update {
        it.copy(levelDb = levelDb, noiseDb = noiseDb, thresholdDb = thresholdDb, clapsInBurst = clapsInBurst)
    }

    /**
     * A counter, not a flag, because StateFlow skips equal values and each clap must emit a new
     * state.
     */
    fun onClap() = _state.update { it.copy(clapTick = it.clapTick + 1) }

    fun onVoiceActive(active: Boolean) = _state.update {
        // Deactivating voice also clears voiceHearing; activating leaves it unchanged.
        it.copy(voiceActive = active, voiceHearing = active && it.voiceHearing)
    }

    fun onVoiceHearing(hearing: Boolean) = _state.update {
        it.copy(voiceHearing = hearing)
    }

    fun onHeard(text: String) = _state.update { it.copy(lastHeard = text) }

    fun onEvent(text: String) = _state.update { it.copy(lastEvent = text) }

    fun onError(message: String?) = _state.update { it.copy(error = message) }
}
