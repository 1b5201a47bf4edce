/*
 * Keeps a foreground microphone service running and turns what it hears into rule actions.
 * onStartCommand promotes the service once, then registers a screen on/off receiver and collects
 * the repository config; each of these calls applyConfig. applyConfig republishes the voiceprint
 * list and starts or stops the clap audio thread and the speech recognizer. The audio thread
 * detects claps and voiceprint matches and posts them to the main handler. There, onBurst and
 * onVoiceprint pick a rule and runRule runs it, as onPhrase does for recognized phrases. capturing
 * and voiceprints are written on the main thread and read by the audio thread, hence @Volatile.
 */
package com.aldato.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.aldato.app.R
import com.aldato.app.action.ActionRunner
import com.aldato.app.audio.AudioCapture
import com.aldato.app.audio.ClapDetector
import com.aldato.app.audio.ClapPatternMatcher
import com.aldato.app.audio.DetectionBus
import com.aldato.app.audio.VoiceCommandRecognizer
import com.aldato.app.data.ListeningMode
import com.aldato.app.data.PhraseMatcher
import com.aldato.app.data.Rule
import com.aldato.app.data.RuleRepository
import com.aldato.app.data.TriggerType
import com.aldato.app.ui.MainActivity
import com.aldato.app.voice.MfccExtractor
import com.aldato.app.voice.UtteranceSegmenter
import com.aldato.app.voice.Voiceprint
import com.aldato.app.voice.VoiceprintMatcher
import com.aldato.app.voice.VoiceprintStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.concurrent.thread

/**
 * Servicio en primer plano que escucha el microfono y ejecuta la regla que
 * corresponde a cada rafaga de palmadas, frase oida u orden de voz grabada.
 *
 * Sigue la configuracion de [RuleRepository] mientras corre, asi que los cambios
 * de la pantalla principal se aplican sin reiniciarlo.
 */
class SoundControlService : Service() {

    /**
     * Resolved on first use, which comes after onStartCommand or the audio thread needs it.
     */
    private val repository by lazy { RuleRepository.get(this) }
    /**
     * Audio-thread results are posted here, so rules run on the main thread next to onPhrase and
     * applyConfig; onDestroy clears anything still queued.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Collects config on the main thread; cancelled first in onDestroy so no applyConfig restarts
     * audio during teardown.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    private lateinit var runner: ActionRunner
    private lateinit var voiceprintStore: VoiceprintStore

    /**
     * Set only after the service reaches the foreground, so repeated starts do not register the
     * receiver or the collector twice. It also tells onDestroy whether there is anything to undo.
     */
    private var started = false
    private var capture: AudioCapture? = null
    private var audioThread: Thread? = null
    /**
     * Stop flag for the listen loop. It is volatile so the audio thread sees the main thread's
     * false.
     */
    @Volatile private var capturing = false
    /** Huellas de las reglas activas; el hilo de audio lee la ultima lista publicada. */
    @Volatile private var voiceprints: List<Voiceprint> = emptyList()

    private var recognizer: VoiceCommandRecognizer? = null
    /** Regla ya disparada por la frase en curso, para no repetirla con el resultado final. */
    private var voiceRuleId: String? = null

    /**
     * Screen changes matter because listenOnlyWhenScreenOff pauses clap listening while the screen
     * is on.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = applyConfig()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        runner = ActionRunner(this)
        voiceprintStore = VoiceprintStore(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's stop button, see buildNotification.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (started) return START_STICKY
        try {
            createChannel()
            // The microphone type is needed to keep capturing in the background. If promotion
            // throws, the error is reported and the service stops without asking to be restarted.
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, buildNotification(getString(R.string.status_starting)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo pasar a primer plano", e)
            DetectionBus.onError(getString(R.string.error_foreground_denied))
            stopSelf()
            return START_NOT_STICKY
        }
        started = true
        DetectionBus.onServiceStarted()
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // applyConfig reads repository.config.value rather than the emitted item, so it always
        // acts on the latest config.
        scope.launch { repository.config.collect { applyConfig() } }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        if (started) {
            unregisterReceiver(screenReceiver)
            stopAudio()
            stopVoice()
            DetectionBus.onServiceStopped()
        }
        // Descarta lo que el hilo de audio dejo pendiente antes de liberar las acciones.
        handler.removeCallbacksAndMessages(null)
        runner.release()
        super.onDestroy()
    }

    /** Arranca o para cada escucha segun el modo, los ajustes y la pantalla. */
    private fun applyConfig() {
        // Only enabled VOICEPRINT rules whose print loads are kept; a null load drops that rule.
        // Assigning a new list publishes it to the audio thread as a whole.
        val config = repository.config.value
        voiceprints = config.rules
            .filter { it.enabled && it.trigger == TriggerType.VOICEPRINT }
            .mapNotNull { voiceprintStore.load(it.id) }
        // Only claps pause; the recognizer keeps running. Example: mode BOTH with the setting on
        // and the screen on stops the audio thread but keeps voice, and the status reads paused.
        val paused = config.listenOnlyWhenScreenOff && isScreenOn()
        if (config.listeningMode.listensForClaps && !paused) startAudio() else stopAudio()
        if (config.listeningMode.listensForVoice) startVoice() else stopVoice()
        updateStatus(
            getString(
                when {
                    // VOICE never uses the audio thread, so its status ignores paused.
                    config.listeningMode == ListeningMode.VOICE -> R.string.status_listening_voice
                    paused -> R.string.status_paused_screen_on
                    else -> R.string.status_listening
                }
            )
        )
    }

    private fun startAudio() {
        // Idempotent. If the microphone fails, audioThread stays null and the next applyConfig
        // tries again.
        if (audioThread != null) return
        val audio = AudioCapture(this)
        if (!audio.start()) {
            DetectionBus.onError(getString(R.string.error_mic_unavailable))
            return
        }
        capture = audio
        capturing = true
        DetectionBus.onListeningChanged(true)
        audioThread = thread(name = "SoundControlAudio") { listen(audio) }
    }

    private fun stopAudio() {
        val thread = audioThread ?: return
        capturing = false
        // Una lectura tarda como mucho una trama, asi que la espera es breve.
        thread.join()
        audioThread = null
        // The capture is stopped only after join, so the loop never reads from a stopped capture.
        capture?.stop()
        capture = null
        DetectionBus.onListeningChanged(false)
    }

    /** Bucle del hilo de audio: palmadas, telemetria y ordenes de voz grabadas. */
    private fun listen(audio: AudioCapture) {
        // Built fresh for each thread, so a stop and start drops any half-counted burst or
        // utterance.
        val detector = ClapDetector()
        val matcher = ClapPatternMatcher()
        val segmenter = UtteranceSegmenter(audio.sampleRate)
        val extractor = MfccExtractor(audio.sampleRate)
        val frame = ShortArray(audio.frameSize)
        // Integer milliseconds, e.g. 512 samples at 16000 Hz gives 32.
        val frameMs = audio.frameSize * 1000 / audio.sampleRate
        // El tiempo sale de las muestras leidas, no del reloj.
        var samples = 0L
        while (capturing) {
            val read = audio.read(frame)
            // A negative count ends the loop. A zero read is skipped without advancing time.
            if (read < 0) break
            if (read == 0) continue
            samples += read
            // For example, 48000 samples at 16000 Hz gives 3000 ms.
            val nowMs = samples * 1000 / audio.sampleRate
            // Read every frame, so sensitivity and haptic changes apply without restarting the
            // thread.
            val config = repository.config.value
            detector.sensitivity = config.sensitivity
            detector.process(frame, read, nowMs)?.let { onsetMs ->
                matcher.onClap(onsetMs)
                DetectionBus.onClap()
                if (config.hapticFeedback) runner.vibrate(TICK_MS)
            }
            // poll returns the clap count once a burst is over; the rule lookup happens on the
            // main thread.
            matcher.poll(nowMs)?.let { claps -> handler.post { onBurst(claps) } }
            // Telemetry is sent only while the UI is visible.
            if (DetectionBus.uiVisible.value) {
                DetectionBus.onTelemetry(detector.levelDb, detector.noiseDb, detector.thresholdDb, matcher.pending)
            }

            // One snapshot per frame. With no voiceprints the segmenter and extractor are not fed
            // at all.
            val prints = voiceprints
            if (prints.isEmpty()) continue
            // The segmenter returns samples only once an utterance is complete, using the
            // detector's voice-level flag.
            val utterance = segmenter.accept(frame, read, detector.isVoiceLevel, frameMs) ?: continue
            val frames = extractor.extract(utterance, utterance.size)
            val match = VoiceprintMatcher.bestMatch(frames, prints, config.voiceprintTolerance) ?: continue
            handler.post { onVoiceprint(match.ruleId) }
        }
    }

    /**
     * Takes the first enabled CLAPS rule with exactly this count whose condition fits the screen
     * state, so list order breaks ties. If none matches, nothing happens.
     */
    private fun onBurst(claps: Int) {
        val screenOn = isScreenOn()
        val rule = repository.config.value.rules.firstOrNull {
            it.enabled && it.trigger == TriggerType.CLAPS && it.claps == claps && it.condition.matches(screenOn)
        } ?: return
        // claps is the plural quantity and also the first format argument.
        runRule(rule, resources.getQuantityString(R.plurals.event_triggered, claps, claps, getString(rule.action.labelRes)))
    }

    private fun onVoiceprint(ruleId: String) {
        val screenOn = isScreenOn()
        // Enabled and condition are checked again here, since the rule may have changed after the
        // audio thread posted the id.
        val rule = repository.config.value.rules.firstOrNull {
            it.id == ruleId && it.enabled && it.condition.matches(screenOn)
        } ?: return
        runRule(rule, getString(R.string.event_voice_triggered, rule.phrase, getString(rule.action.labelRes)))
    }

    private fun startVoice() {
        // Idempotent, like startAudio.
        if (recognizer != null) return
        recognizer = VoiceCommandRecognizer(
            this,
            onPhrase = ::onPhrase,
            onListeningChanged = { hearing ->
                // Cada escucha nueva es una frase nueva.
                if (hearing) voiceRuleId = null
                DetectionBus.onVoiceHearing(hearing)
            },
            onUnavailable = { message ->
                DetectionBus.onVoiceActive(false)
                DetectionBus.onError(message)
            },
        ).also { it.start() }
        DetectionBus.onVoiceActive(true)
    }

    private fun stopVoice() {
        val active = recognizer ?: return
        // Cleared before stop, so a later startVoice builds a new recognizer.
        recognizer = null
        active.stop()
        DetectionBus.onVoiceActive(false)
    }

    private fun onPhrase(text: String) {
        DetectionBus.onHeard(text)
        updateStatus(getString(R.string.status_heard, text))
        val screenOn = isScreenOn()
        // Screen conditions filter the rules first. PhraseMatcher then keeps enabled VOICE rules
        // and prefers the longest matching phrase.
        val rules = repository.config.value.rules.filter { it.condition.matches(screenOn) }
        val rule = PhraseMatcher.match(text, rules) ?: return
        // Los resultados parciales y el final de la misma frase no repiten la regla.
        if (rule.id == voiceRuleId) return
        // A different rule can still fire within the same phrase; only a repeat of the same id is
        // skipped.
        voiceRuleId = rule.id
        runRule(rule, getString(R.string.event_voice_triggered, rule.phrase, getString(rule.action.labelRes)))
    }

    /**
     * Shared end of every trigger path: run the action, then report the event text to the UI.
     */
    private fun runRule(rule: Rule, event: String) {
        Log.i(TAG, "Regla ${rule.id}: ${rule.action}")
        runner.run(rule)
        DetectionBus.onEvent(event)
    }

    /**
     * If PowerManager is unavailable, the screen counts as on.
     */
    private fun isScreenOn(): Boolean = getSystemService(PowerManager::class.java)?.isInteractive ?: true

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.notification_channel_desc) }
        // IMPORTANCE_LOW keeps the ongoing notification silent.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun updateStatus(text: String) {
        // Same id as the foreground notification, so the status text is replaced in place, not
        // added.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // Routes back to onStartCommand with ACTION_STOP.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, SoundControlService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .addAction(R.drawable.ic_notification, getString(R.string.action_stop_listening), stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val TAG = "SoundControlService"
        private const val CHANNEL_ID = "escucha"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "com.aldato.app.action.STOP_LISTENING"
        /**
         * Vibration length in ms for each detected clap when haptic feedback is on.
         */
        private const val TICK_MS = 30L

        fun start(context: Context) {
            // A foreground-service start obliges the service to call startForeground, which
            // onStartCommand does.
            ContextCompat.startForegroundService(context, Intent(context, SoundControlService::class.java))
        }

        fun stop(context: Context) {
            // Leads to onDestroy, which stops audio and voice and releases the runner.
            context.stopService(Intent(context, SoundControlService::class.java))
        }
    }
}
