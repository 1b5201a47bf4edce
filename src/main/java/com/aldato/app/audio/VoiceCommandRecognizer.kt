/*
 * Keeps a `SpeechRecognizer` listening in a loop and hands each recognised phrase to `onPhrase`.
 * `start()` and `stop()` post their work to the main looper, where the recognizer is created,
 * configured and torn down. After each result or error, `scheduleRestart` posts `restartRunnable`
 * with a delay based on `failures`, and that runnable calls `startListening` again. The `running`
 * flag, shared by all of these paths, ends the loop once it is cleared. Listening transitions go
 * to `onListeningChanged`, and conditions that stop the loop go to `onUnavailable`.
 */
package com.aldato.app.audio

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import com.aldato.app.R
import java.util.Locale

/**
 * Offline-first relay for `SpeechRecognizer`.
 *
 * Prefers on-device recognition when available. Recognizer failures are
 * caught and logged, and listening is restarted with a backoff, so they
 * never propagate to callers.
 */
class VoiceCommandRecognizer(
    private val context: Context,
    private val onPhrase: (String) -> Unit,
    private val onListeningChanged: (Boolean) -> Unit,
    private val onUnavailable: (String) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var running = false
    /**
     * Counts consecutive errors other than timeout or no-match; it is reset on `start()` and on
     * `onReadyForSpeech`.
     */
    private var failures = 0

    /**
     * The `running` check drops a restart that was posted before `stop()` cleared the flag.
     */
    private val restartRunnable = Runnable {
        if (running) startListening()
    }

    fun isOnDeviceAvailable(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }
                .getOrDefault(false)

    /**
     * The returned Boolean only says whether the block was queued on the main looper; a failure to
     * create a recognizer is reported through `onUnavailable`.
     */
    fun start(): Boolean = mainHandler.post {
        if (running) return@post
        running = true
        failures = 0

        val nextRecognizer = createRecognizer()
        if (nextRecognizer == null) {
            running = false
            onUnavailable(context.getString(R.string.error_voice_unavailable))
            return@post
        }
        // A recognizer left by a permission error is released before it is replaced.
        recognizer?.let { runCatching { it.destroy() } }
        recognizer = nextRecognizer
        nextRecognizer.setRecognitionListener(listener)
        startListening()
    }

    /**
     * `running` is cleared first, so any later error or result callback returns early from
     * `scheduleRestart` instead of queuing another restart.
     */
    fun stop(): Boolean = mainHandler.post {
        running = false
        mainHandler.removeCallbacks(restartRunnable)
        onListeningChanged(false)
        recognizer?.let {
            runCatching { it.cancel() }
            runCatching { it.destroy() }
        }
        recognizer = null
    }

    /**
     * An exception thrown while creating the recognizer is logged and becomes null, which
     * `start()` treats the same as no recognizer being available.
     */
    private fun createRecognizer(): SpeechRecognizer? = runCatching {
        when {
            isOnDeviceAvailable() -> SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            SpeechRecognizer.isRecognitionAvailable(context) ->
                SpeechRecognizer.createSpeechRecognizer(context)
            else -> null
        }
    }.onFailure {
        Log.e(TAG, "No se pudo crear el reconocedor", it)
    }.getOrNull()

    private fun startListening() {
        if (!running) return
        val activeRecognizer = recognizer ?: return
        // A failed `startListening` call schedules a retry instead of throwing to the caller.
        runCatching { activeRecognizer.startListening(buildIntent()) }
            .onFailure {
                Log.w(TAG, "startListening fallo", it)
                scheduleRestart()
            }
    }

    private fun buildIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        putExtra(
            RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
            SILENCE_MS
        )
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            failures = 0
            onListeningChanged(true)
        }

        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() {
            onListeningChanged(false)
        }

        override fun onError(error: Int) {
            when (error) {
                // A missing permission ends the loop with no restart; the recognizer is kept until
                // the next `start()` replaces it.
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                    running = false
                    onUnavailable(context.getString(R.string.error_voice_permission))
                    return
                }
                // Silence and unmatched speech are not counted as failures, so the next restart
                // uses the base delay.
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_NO_MATCH -> failures = 0
                else -> {
                    failures++
                    Log.w(TAG, "Error del reconocedor: $error (fallo $failures)")
                }
            }
            onListeningChanged(false)
            scheduleRestart()
        }

        override fun onResults(results: Bundle?) {
            emit(results)
            scheduleRestart()
        }

        override fun onPartialResults(partialResults: Bundle?) {
            // Partial results are emitted too, so one utterance can reach `onPhrase` several times
            // before `onResults` delivers its final text.
            emit(partialResults)
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    /** Restarts listening after an exponential backoff based on consecutive failures. */
    private fun scheduleRestart() {
        if (!running) return
        mainHandler.removeCallbacks(restartRunnable)
        // The delay doubles with each consecutive failure: 0 failures gives 250 ms and 3 give 2000
        // ms. From 5 failures on, the shift is capped, so the delay stays at 250 × 32 = 8000 ms.
        val delay = BASE_RESTART_MS * (1 shl minOf(failures, MAX_BACKOFF_SHIFT))
        mainHandler.postDelayed(restartRunnable, delay.toLong())
    }

    /**
     * Picks the first non-blank text among at most `MAX_RESULTS` candidates; a null bundle,
     * missing list or all-blank list emits nothing.
     */
    private fun emit(results: Bundle?) {
        results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull { it.isNotBlank() }
            ?.let(onPhrase)
    }

    private companion object {
        const val TAG = "VoiceRecognizer"
        const val MAX_RESULTS = 3
        const val SILENCE_MS = 800L
        const val BASE_RESTART_MS = 250
        const val MAX_BACKOFF_SHIFT = 5
    }
}
