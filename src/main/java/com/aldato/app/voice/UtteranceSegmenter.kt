package com.aldato.app.voice

import com.aldato.app.audio.AudioCapture

/**
 * Streams mono audio frames and slices them into whole utterances.
 *
 * A small pre-roll ring buffer is kept so the first syllable — which typically
 * starts a frame or two before the voice detector crosses its threshold — is
 * not clipped. Trailing silence shorter than [hangoverMs] is treated as a short
 * pause and stays inside the utterance; longer silence ends it. Extremely long
 * speech is force-flushed at [maxDurationMs] so memory stays bounded.
 */
class UtteranceSegmenter(
    private val sampleRate: Int = AudioCapture.SAMPLE_RATE,
    preRollMs: Int = 250,
    private val minDurationMs: Int = 350,
    maxDurationMs: Int = 2_500,
    private val hangoverMs: Int = 350,
) {
    /**
     * With the defaults, 16 kHz × 250 ms gives 4000 samples. A zero preRollMs makes this empty,
     * and appendToPreRoll then stores nothing.
     */
    private val preRoll = FloatArray(sampleRate * preRollMs / 1000)
    private var preRollWritten = 0
    private var preRollTotal = 0L

    /**
     * Fixed at 16 kHz × 2500 ms = 40000 samples. Speech beyond this is never stored, which keeps
     * memory bounded.
     */
    private val buffer = FloatArray(sampleRate * maxDurationMs / 1000)
    private var collected = 0
    private var collecting = false
    private var silenceMs = 0
    private var speechSamples = 0
    private var trailingSilence = 0

    val isCollecting: Boolean get() = collecting

    fun reset() {
        preRollWritten = 0
        preRollTotal = 0L
        collected = 0
        collecting = false
        silenceMs = 0
        speechSamples = 0
        trailingSilence = 0
    }

    /**
     * Feeds one frame. Returns a finished utterance when one has just ended,
     * otherwise null. The frame is copied out synchronously, so reuse of
     * [samples] by the caller afterwards is safe.
     */
    fun accept(samples: ShortArray, length: Int, speech: Boolean, frameMs: Int): FloatArray? {
        if (!collecting) {
            appendToPreRoll(samples, length)
            // The frame that trips speech was just written to the pre-roll, so it enters the
            // utterance through the seed rather than through the copy below.
            if (speech) startCollecting()
            return null
        }

        val room = buffer.size - collected
        // Samples past the end of the buffer are dropped, not carried into the next utterance.
        val toCopy = minOf(length, room)
        for (i in 0 until toCopy) {
            buffer[collected + i] = samples[i] / FULL_SCALE
        }
        collected += toCopy

        if (speech) {
            speechSamples += toCopy
            trailingSilence = 0
        } else {
            trailingSilence += toCopy
        }
        // This counts only consecutive non-speech frames. With 20 ms frames, 18 silent frames in a
        // row (360 ms) reach the 350 ms hangover.
        silenceMs = if (speech) 0 else silenceMs + frameMs

        val reachedEnd = collected >= buffer.size
        return if (reachedEnd || silenceMs >= hangoverMs) finish() else null
    }

    private fun startCollecting() {
        collecting = true
        silenceMs = 0
        collected = 0
        // Seed with the pre-roll so the attack of the first word survives.
        val seedCount = minOf(preRollTotal, preRoll.size.toLong()).toInt()
        // Before the ring wraps, the oldest sample is at 0. After it wraps, the oldest is the next
        // write slot. For example, a total of 5000 into 4000 slots with preRollWritten 1000 reads
        // 1000..3999 and then 0..999.
        val start = if (preRollTotal < preRoll.size) 0 else preRollWritten
        for (i in 0 until seedCount) {
            buffer[i] = preRoll[(start + i) % preRoll.size]
        }
        collected = seedCount
    }

    private fun appendToPreRoll(samples: ShortArray, length: Int) {
        if (preRoll.isEmpty()) return
        for (i in 0 until length) {
            preRoll[preRollWritten] = samples[i] / FULL_SCALE
            preRollWritten = (preRollWritten + 1) % preRoll.size
        }
        preRollTotal += length
    }

    private fun finish(): FloatArray? {
        val keepTail = sampleRate * TAIL_MS / 1000
        // TAIL_MS keeps 1920 samples at 16 kHz. A trailing silence of 5600 samples therefore trims
        // 3680.
        val cutBack = maxOf(0, trailingSilence - keepTail)
        val length = (collected - cutBack).coerceIn(0, collected)
        // Only speech-frame samples count here; pre-roll and pauses do not. At 16 kHz, 5600 speech
        // samples make 350 ms and pass.
        val spokenMs = speechSamples * 1000 / sampleRate
        // The buffer is copied because it is reused for the next utterance. Too little speech
        // returns null but still resets state.
        val utterance = if (spokenMs >= minDurationMs) buffer.copyOf(length) else null

        collecting = false
        collected = 0
        silenceMs = 0
        speechSamples = 0
        trailingSilence = 0
        // The pre-roll is cleared so the next utterance is seeded only with audio that arrives
        // after this one ended.
        preRollWritten = 0
        preRollTotal = 0L
        return utterance
    }

    private companion object {
        /**
         * Maps the Short range onto [-1, 1).
         */
        const val FULL_SCALE = 32_768f

        // Keep a little trailing silence so the last phoneme is not chopped.
        const val TAIL_MS = 120
    }
}
