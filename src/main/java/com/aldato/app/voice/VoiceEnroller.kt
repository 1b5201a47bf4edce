package com.aldato.app.voice

import android.content.Context
import com.aldato.app.audio.AudioCapture
import com.aldato.app.audio.ClapDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Records one training take: waits for speech, captures it until it ends, and
 * converts it to aligned MFCC frames.
 *
 * The enroller never invents audio: if nothing intelligible is captured within
 * the timeout it reports that instead of producing a fake voiceprint.
 */
class VoiceEnroller(private val context: Context) {

    private val extractor = MfccExtractor()

    /**
     * Suspends until one take is captured or [timeoutMs] elapses. [onLevel]
     * receives live (levelDb, voiceDetected) for the UI. Runs on
     * [Dispatchers.Default].
     */
    suspend fun recordTake(
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        onLevel: (Float, Boolean) -> Unit = { _, _ -> },
    ): TakeResult = withContext(Dispatchers.Default) {
        val capture = AudioCapture(context)
        if (!capture.start()) return@withContext TakeResult.MicrophoneUnavailable

        // These are fresh for every take, so no level history or partial utterance carries over
        // from an earlier take.
        val detector = ClapDetector()
        val segmenter = UtteranceSegmenter()
        val frame = ShortArray(capture.frameSize)
        // Integer division, e.g. 512 samples at 16 kHz gives 32 ms, so elapsed time can lag
        // slightly behind real time.
        val frameMs = capture.frameSize * 1000 / capture.sampleRate

        var elapsedMs = 0L
        var sawVoice = false

        try {
            while (isActive && elapsedMs < timeoutMs) {
                val read = capture.read(frame)
                // A failed or empty read is reported as a microphone problem. The finally block
                // still stops capture.
                if (read <= 0) return@withContext TakeResult.MicrophoneUnavailable
                elapsedMs += frameMs

                detector.process(frame, read, elapsedMs)
                val voice = detector.isVoiceLevel
                if (voice) sawVoice = true
                // The isCollecting term keeps the indicator on during short pauses inside an
                // utterance.
                onLevel(detector.levelDb, voice || segmenter.isCollecting)

                val utterance = segmenter.accept(frame, read, voice, frameMs)
                if (utterance != null) {
                    val frames = extractor.extract(utterance, utterance.size)
                    // The first finished utterance ends the take, even when it converts to too few
                    // frames.
                    return@withContext if (frames.size < MIN_FRAMES) {
                        TakeResult.TooShort
                    } else {
                        TakeResult.Success(frames)
                    }
                }
            }

            // Reached on timeout or cancellation. Voice that never produced an accepted utterance
            // reports TooShort rather than Silence.
            if (sawVoice) TakeResult.TooShort else TakeResult.Silence
        } finally {
            // Runs on every exit, including early returns and cancellation.
            capture.stop()
        }
    }

    private companion object {
        const val DEFAULT_TIMEOUT_MS = 7_000L
        const val MIN_FRAMES = 40
    }
}
