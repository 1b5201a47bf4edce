/*
 * Opens a 16 kHz mono PCM16 AudioRecord by trying audio sources in order of preference, then hands
 * out fixed-size frames of shorts until stopped. start must succeed before read returns samples;
 * read returns -1 while no recorder is held. The single record field is the only state, and
 * isRunning reads its live recording state.
 */
package com.aldato.app.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

/**
 * Grabador que entrega tramas fijas de PCM16 mono a 16 kHz.
 */
class AudioCapture(
    private val context: Context,
    val sampleRate: Int = SAMPLE_RATE,
    val frameSize: Int = FRAME_SIZE
) {
    private var record: AudioRecord? = null

    val isRunning: Boolean
        get() = record?.recordingState == AudioRecord.RECORDSTATE_RECORDING

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // Calling start twice is harmless; any recorder that is held but not recording is released
        // before a new one is built.
        if (isRunning) return true
        stop()

        val minimumBytes = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize reports unsupported parameters as zero or a negative code.
        if (minimumBytes <= 0) {
            Log.e(TAG, "El dispositivo no admite 16 kHz mono PCM16")
            return false
        }

        // With the defaults, 256 samples × 2 bytes × 8 frames = 4096 bytes, raised to the device
        // minimum when that is larger.
        val bufferBytes = maxOf(minimumBytes, frameSize * BYTES_PER_SAMPLE * BUFFER_FRAMES)
        for (source in preferredSources()) {
            val candidate = try {
                AudioRecord(
                    source,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferBytes
                )
            } catch (e: SecurityException) {
                // A missing permission would fail the same way for every source, so the loop stops
                // here.
                Log.e(TAG, "Sin permiso de microfono", e)
                return false
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Fuente de audio $source no disponible", e)
                null
            }

            // Covers both a thrown constructor and a recorder that built but did not initialize;
            // either way the next source is tried.
            if (candidate?.state != AudioRecord.STATE_INITIALIZED) {
                candidate?.release()
                continue
            }

            // The first source that initializes decides the result; the loop does not go past it.
            return try {
                candidate.startRecording()
                if (candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    record = candidate
                    Log.i(TAG, "Captura iniciada con fuente $source")
                    true
                } else {
                    candidate.release()
                    false
                }
            } catch (e: IllegalStateException) {
                Log.e(TAG, "No se pudo arrancar la grabacion", e)
                candidate.release()
                false
            }
        }
        Log.e(TAG, "Ninguna fuente de audio pudo inicializarse")
        return false
    }

    /** Lee una trama exacta. Devuelve muestras leidas, 0 si falta audio o -1 si capture se paro. */
    fun read(buffer: ShortArray): Int {
        val active = record ?: return -1
        // Reads up to frameSize shorts, so buffer must hold at least frameSize elements; every
        // negative AudioRecord error code becomes -1.
        val read = active.read(buffer, 0, frameSize)
        return if (read >= 0) read else -1
    }

    fun stop() {
        val active = record ?: return
        // Cleared first so isRunning turns false and a repeated stop returns at once.
        record = null
        try {
            if (active.recordingState == AudioRecord.RECORDSTATE_RECORDING) active.stop()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Error al parar la grabacion", e)
        }
        // Released even when stop threw.
        active.release()
    }

    private fun preferredSources(): List<Int> {
        val sources = mutableListOf<Int>()
        val audioManager = context.getSystemService(AudioManager::class.java)
        // UNPROCESSED is offered first only when the device reports this property as "true".
        val unprocessedSupported = audioManager
            ?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        if (unprocessedSupported) sources += MediaRecorder.AudioSource.UNPROCESSED
        sources += MediaRecorder.AudioSource.VOICE_RECOGNITION
        sources += MediaRecorder.AudioSource.MIC
        return sources
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val FRAME_SIZE = 256

        private const val TAG = "AudioCapture"
        private const val BUFFER_FRAMES = 8
        private const val BYTES_PER_SAMPLE = 2
    }
}
