/*
 * Turns each PCM16 frame into a dB level and a high-frequency energy share, and confirms a clap
 * only when a loud, sharp, broadband onset is followed by a quick decay. The first frames only
 * seed the noise floor; after that a state machine moves from IDLE to ARMED on an onset, to
 * REFRACTORY on confirmation or timeout, and back to IDLE after a pause. The noise floor adapts
 * only in IDLE, and levelDb, noiseDb and highFreqRatio expose the latest values for display.
 */
package com.aldato.app.audio

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Detector de transitorios para tramas de PCM16.
 *
 * Resta la media de cada trama para eliminar la componente continua y compara el nivel
 * con un suelo de ruido adaptativo. El criterio alta-frecuencia/total usa la primera
 * diferencia como aproximacion ligera de un filtro de paso alto: una palmada es energia
 * corta y amplia, mientras la voz y las resonancias son mas lentas.
 */
class ClapDetector {
    var sensitivity = 0.5f
        set(value) { field = value.coerceIn(0f, 1f) }

    var levelDb = SILENCE_DB
        private set

    var noiseDb = INITIAL_NOISE_FLOOR_DB
        private set

    var highFreqRatio = 0f
        private set

    private var noiseFloorDb = INITIAL_NOISE_FLOOR_DB
    private var previousDb = SILENCE_DB
    /**
     * Last mean-removed sample of the previous frame, so the first difference at a frame boundary
     * uses real audio rather than zero.
     */
    private var filterCarry = 0f
    private var warmupFramesLeft = WARMUP_FRAMES
    private var state = State.IDLE
    private var onsetTimeMs = 0L
    private var stateSinceMs = 0L
    private var refractoryMs = REFRACTORY_AFTER_CLAP_MS
    private var peakDb = SILENCE_DB

    /**
     * Sensitivity 0 needs 22 dB over the floor and 1 needs 9 dB; the default 0.5 gives 22 − 0.5 ×
     * 13 = 15.5 dB.
     */
    private val triggerDeltaDb: Float
        get() = MAX_TRIGGER_DELTA_DB - sensitivity * (MAX_TRIGGER_DELTA_DB - MIN_TRIGGER_DELTA_DB)

    /**
     * With the initial −60 dB floor and default sensitivity this is −44.5 dB; the −48 dB minimum
     * wins only once the floor is below −63.5 dB.
     */
    val thresholdDb: Float
        get() = maxOf(ABSOLUTE_MIN_DB, noiseFloorDb + triggerDeltaDb)

    val isVoiceLevel: Boolean
        get() = levelDb >= ABSOLUTE_MIN_VOICE_DB && levelDb - noiseFloorDb >= VOICE_DELTA_DB

    fun reset() {
        noiseFloorDb = INITIAL_NOISE_FLOOR_DB
        previousDb = SILENCE_DB
        filterCarry = 0f
        warmupFramesLeft = WARMUP_FRAMES
        state = State.IDLE
        peakDb = SILENCE_DB
        levelDb = SILENCE_DB
        noiseDb = INITIAL_NOISE_FLOOR_DB
        highFreqRatio = 0f
    }

    /** Devuelve el instante de inicio de la palmada cuando la firma transitoria queda confirmada. */
    fun process(frame: ShortArray, length: Int, timeMs: Long): Long? {
        if (length <= 0) return null
        var sum = 0.0
        for (i in 0 until length) sum += frame[i]
        val mean = (sum / length).toFloat()

        var low = 0.0
        var high = 0.0
        var carry = filterCarry
        for (i in 0 until length) {
            val sample = frame[i] - mean
            low += sample.toDouble() * sample
            val delta = sample - carry
            high += delta.toDouble() * delta
            carry = sample
        }
        filterCarry = carry

        val rms = sqrt(low / length)
        // dB relative to full scale, never below −100; an RMS of 3276.8 gives 20 × log10(0.1) =
        // −20 dB.
        val db = if (rms <= 0.0) SILENCE_DB
        else maxOf(SILENCE_DB, (20.0 * log10(rms / FULL_SCALE)).toFloat())
        // Samples alternating +a, −a give differences of 2a, so high = 4 × low and the ratio is
        // 0.8; slowly changing audio stays near 0.
        val ratio = if (low + high <= 0.0) 0f else (high / (low + high)).toFloat()
        levelDb = db
        highFreqRatio = ratio

        // previousDb is still tracked here so the first frame after warmup has an attack
        // reference.
        if (warmupFramesLeft > 0) {
            warmupFramesLeft--
            settleNoiseFloor(db)
            previousDb = db
            noiseDb = noiseFloorDb
            return null
        }

        var detection: Long? = null
        when (state) {
            State.IDLE -> {
                updateNoiseFloor(db)
                // Loudness (absolute and over the floor), a 7 dB rise over the previous frame and
                // a high-frequency share of at least 0.26 must all hold in the same frame.
                val loudEnough = db >= ABSOLUTE_MIN_DB && db - noiseFloorDb >= triggerDeltaDb
                val sharpAttack = db - previousDb >= ATTACK_DB
                val broadband = ratio >= MIN_HIGH_FREQ_RATIO
                if (loudEnough && sharpAttack && broadband) {
                    state = State.ARMED
                    onsetTimeMs = timeMs
                    stateSinceMs = timeMs
                    peakDb = db
                }
            }
            State.ARMED -> {
                peakDb = maxOf(peakDb, db)
                val elapsed = timeMs - stateSinceMs
                when {
                    // Confirmed once the level falls 9 dB below the peak since the onset; the
                    // caller gets the onset time, not the time of this frame.
                    db <= peakDb - DECAY_DROP_DB -> {
                        detection = onsetTimeMs
                        state = State.REFRACTORY
                        stateSinceMs = timeMs
                        refractoryMs = REFRACTORY_AFTER_CLAP_MS
                    }
                    elapsed >= MAX_TRANSIENT_MS -> {
                        // Una voz o resonancia mantiene la energia; no aprender todavia del transitorio.
                        state = State.REFRACTORY
                        stateSinceMs = timeMs
                        refractoryMs = REFRACTORY_AFTER_REJECT_MS
                    }
                }
            }
            State.REFRACTORY -> {
                // The noise floor stays frozen while not IDLE, so the transient itself never
                // raises it.
                if (timeMs - stateSinceMs >= refractoryMs) {
                    state = State.IDLE
                    previousDb = db
                }
            }
        }
        noiseDb = noiseFloorDb
        previousDb = db
        return detection
    }

    private fun settleNoiseFloor(db: Float) {
        // index runs 1 to 20 over the warmup frames: 1–5 are ignored, 6 sets the floor directly
        // and 7–20 blend in with weight 0.3, clamped to −90..−20 dB.
        val index = WARMUP_FRAMES - warmupFramesLeft
        if (index <= DISCARDED_FRAMES) return
        noiseFloorDb = if (index == DISCARDED_FRAMES + 1) db
        else noiseFloorDb + SETTLE_ALPHA * (db - noiseFloorDb)
        noiseFloorDb = noiseFloorDb.coerceIn(MIN_FLOOR_DB, MAX_FLOOR_DB)
    }

    private fun updateNoiseFloor(db: Float) {
        // Falls fast, rises slowly: from −60 dB, a −40 dB frame moves the floor to −59.8 and a −70
        // dB frame to −63.
        val alpha = if (db < noiseFloorDb) FLOOR_FALL_ALPHA else FLOOR_RISE_ALPHA
        noiseFloorDb = (noiseFloorDb + alpha * (db - noiseFloorDb)).coerceIn(MIN_FLOOR_DB, MAX_FLOOR_DB)
    }

    private enum class State { IDLE, ARMED, REFRACTORY }

    private companion object {
        const val SILENCE_DB = -100f
        const val FULL_SCALE = 32768.0
        const val INITIAL_NOISE_FLOOR_DB = -60f
        const val WARMUP_FRAMES = 20 // ~320 ms
        const val DISCARDED_FRAMES = 5
        const val SETTLE_ALPHA = 0.30f
        const val ABSOLUTE_MIN_DB = -48f
        const val ABSOLUTE_MIN_VOICE_DB = -45f
        const val MIN_TRIGGER_DELTA_DB = 9f
        const val MAX_TRIGGER_DELTA_DB = 22f
        const val ATTACK_DB = 7f
        const val VOICE_DELTA_DB = 12f
        const val DECAY_DROP_DB = 9f
        const val MAX_TRANSIENT_MS = 260L
        const val REFRACTORY_AFTER_CLAP_MS = 130L
        const val REFRACTORY_AFTER_REJECT_MS = 320L
        const val MIN_HIGH_FREQ_RATIO = 0.26f
        const val FLOOR_RISE_ALPHA = 0.010f
        const val FLOOR_FALL_ALPHA = 0.30f
        const val MIN_FLOOR_DB = -90f
        const val MAX_FLOOR_DB = -20f
    }
}
