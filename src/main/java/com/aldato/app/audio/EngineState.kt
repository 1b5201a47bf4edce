package com.aldato.app.audio

/**
 * Snapshot of everything the UI needs to render. Immutable by
 * construction (data class, vals only).
 *
 * All decibel values are in dBFS (<= 0).
 */
data class EngineState(
    val running: Boolean = false,
    /** Clap detection is capturing the microphone. Off by default. */
    val listening: Boolean = false,

    /** Current mic level. */
    val levelDb: Float = -100f,

    /** Ambient-noise estimate. */
    val noiseDb: Float = -60f,

    /** The current absolute detection threshold. */
    val thresholdDb: Float = -48f,

    /** Claps seen in the current burst window. */
    val clapsInBurst: Int = 0,

    /** Incremented once per detected clap, so consumers can tell new
     *  claps apart from old ones. */
    val clapTick: Int = 0,

    /** The speech recognizer is on; see also [voiceHearing]. */
    val voiceActive: Boolean = false,

    /** True while the speech recognizer is listening for a phrase. */
    val voiceHearing: Boolean = false,

    /** Last phrase understood by the speech recognizer. */
    val lastHeard: String? = null,

    /** Last event description, for UI/debug display. */
    val lastEvent: String? = null,

    val error: String? = null,
)
