package com.aldato.app.voice

/**
 * Matches an incoming utterance against enrolled voiceprints.
 *
 * A rule fires only when its best DTW distance is within a tolerance of that
 * rule's own training spread: `threshold = max(intra * tolerance, FLOOR)`.
 * Enrollment consistency therefore drives sensitivity — a tight voice gets a
 * strict threshold. Among all accepted rules, the closest match wins, so one
 * utterance never fires two profiles.
 */
object VoiceprintMatcher {

    const val DEFAULT_TOLERANCE = 1.5f
    /**
     * The floor keeps very consistent training from yielding an unmeetable threshold. Intra 1.0 ×
     * 1.5 = 1.5 is raised to 3.0, while intra 4.0 gives 6.0.
     */
    private const val MIN_THRESHOLD = 3.0f

    /** The acceptance threshold for a training spread, in normalized DTW units. */
    fun threshold(
        intraDistance: Float,
        tolerance: Float = DEFAULT_TOLERANCE,
    ): Float = maxOf(intraDistance * tolerance, MIN_THRESHOLD)

    /**
     * Normalized DTW distance from [utterance] to [voiceprint], or null when it
     * is outside that voiceprint's threshold.
     */
    fun distanceIfAccepted(
        utterance: List<FloatArray>,
        voiceprint: Voiceprint,
        tolerance: Float = DEFAULT_TOLERANCE,
    ): Float? {
        // This guard also keeps minOf from throwing on an empty template list.
        if (utterance.isEmpty() || voiceprint.templates.isEmpty()) return null
        // The nearest single template decides, so one close take is enough.
        val distance = voiceprint.templates.minOf {
            DtwMatcher.normalizedDistance(utterance, it)
        }
        // The bound is inclusive: a distance exactly equal to the threshold is accepted.
        return distance.takeIf { it <= threshold(voiceprint.intraDistance, tolerance) }
    }

    /**
     * The closest voiceprint whose own acceptance threshold contains [utterance],
     * or null. Ties resolve to the earliest in [voiceprints].
     */
    fun bestMatch(
        utterance: List<FloatArray>,
        voiceprints: List<Voiceprint>,
        tolerance: Float = DEFAULT_TOLERANCE,
    ): Voiceprint? = voiceprints
        .mapNotNull { vp ->
            // A null distance means the utterance is outside this voiceprint's threshold.
            distanceIfAccepted(utterance, vp, tolerance)?.let { vp to it }
        }
        .minByOrNull { it.second }
        ?.first
}
