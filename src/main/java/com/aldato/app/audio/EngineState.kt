package com.aldato.app.audio

/**
 * Snapshot of everything the UI needs to render. Immutable by
 * construction (data class, vals only).
 *
 * All decibel values are in dBFS (<= 0).
 */
data class EngineState(
    val running: Boolean = false,
    /** Clap/whistle detection arming. Off by default. */
    val listening: Boolean = false,

    /** Current mic level. */
    val levelDb: Float = -100f,

    /** Ambient-noise estimate. */
    val noiseDb: Float = -60f,

    /** The current absolute detection threshold. */
    val thresholdDb: Float = -48f,

    /** Claps seen in the current burst window. */
    val clapsInBurst: Int = 0,

    /** Incremented once per committed burst-window event, so consumers
     *  can tell new events apart from old ones. */
    val clapTick: Int = 0,

    /** Whole-mic voice activity; see also [voiceHearing]. */
    val voiceActive: Boolean = false,

    /** True while the input looks like a human voice. */
    val voiceHearing: Boolean = false,

    /** Last phrase understood by the speech recognizer. */
    val lastHeard: String? = null,

    /** Last event description, for UI/debug display. */
    val lastEvent: String? = null,

    val error: String? = null,
)
