package com.aldato.app.voice

/**
 * A rule's learned speaker profile. The matcher always works from these
 * MFCC templates.
 */
data class Voiceprint(
    val ruleId: String,
    val templates: List<List<FloatArray>>,
    val intraDistance: Float,
) {
    companion object {
        /**
         * isReliable accepts two templates, fewer than REQUIRED_TAKES, as long as the spread is
         * within MAX_USABLE_INTRA.
         */
        const val REQUIRED_TAKES = 3

        /**
         * Beyond this spread the samples were too inconsistent for a reliable
         * matcher.
         */
        const val MAX_USABLE_INTRA = 12.0f
    }

    /** False means training should be surfaced as insufficient, not accepted. */
    val isReliable: Boolean
        get() = templates.size >= 2 && intraDistance <= MAX_USABLE_INTRA
}
