/*
 * Runs SoundControlService end to end under Robolectric with a fake microphone. Queued PCM frames
 * are served to AudioRecord reads, and silence follows once the queue is empty. Each test starts
 * the service through a ServiceController and feeds audio with play, which blocks until the
 * service has consumed it. The test then checks the torch, started activities and DetectionBus
 * state. Setup installs a default config, a camera with a flash and the torch off, and the audio
 * source. Teardown destroys the controller and clears the source.
 */
package com.aldato.app.service

import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioRecord
import android.os.Bundle
import android.os.Looper
import android.os.VibratorManager
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import com.aldato.app.R
import com.aldato.app.audio.DetectionBus
import com.aldato.app.data.ActionType
import com.aldato.app.data.AppConfig
import com.aldato.app.data.ListeningMode
import com.aldato.app.data.Rule
import com.aldato.app.data.RuleRepository
import com.aldato.app.data.ScreenCondition
import com.aldato.app.data.TriggerType
import com.aldato.app.voice.DtwMatcher
import com.aldato.app.voice.TakeResult
import com.aldato.app.voice.VoiceEnroller
import com.aldato.app.voice.Voiceprint
import com.aldato.app.voice.VoiceprintStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SoundControlServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use goes through RuleRepository.get instead of holding one instance.
     */
    private val repo get() = RuleRepository.get(app)
    private val camera get() = shadowOf(app.getSystemService(CameraManager::class.java))
    /**
     * PCM frames waiting for the service to read. Each AudioRecord read takes at most one frame.
     */
    private val frames = LinkedBlockingQueue<ShortArray>()
    /**
     * Counts reads that found the queue empty. play uses this count to tell that the service has
     * moved past the queued audio.
     */
    private val idleReads = AtomicInteger()
    /**
     * Volatile because the source provider sets it on the thread that creates the AudioRecord,
     * while the test thread reads it.
     */
    @Volatile private var record: AudioRecord? = null
    /**
     * Kept so tearDown can destroy whichever service the test started.
     */
    private var controller: ServiceController<SoundControlService>? = null

    @Before
    fun setUp() {
        // Replaces any config left by earlier tests with AppConfig defaults. The tests below rely
        // on the default three-clap torch rule.
        repo.update { AppConfig() }
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        camera.addCamera("0", flash)
        // Starts with the torch off, so the toggle assertions have a known baseline.
        app.getSystemService(CameraManager::class.java)!!.setTorchMode("0", false)
        // El microfono entrega las tramas en cola y, cuando se acaban, silencio.
        ShadowAudioRecord.setSourceProvider { audioRecord ->
            record = audioRecord
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // An empty queue counts as an idle read and sleeps 1 ms, so the service's read
                    // loop does not spin flat out.
                    val next = frames.poll()
                    if (next == null) {
                        idleReads.incrementAndGet()
                        Thread.sleep(1)
                    }
                    // Samples past the end of a short frame, or the whole buffer when nothing was
                    // queued, are zeros. The full requested size is always reported as read.
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = next?.getOrNull(i) ?: 0
                    return sizeInShorts
                }
            }
        }
    }

    @After
    fun tearDown() {
        controller?.destroy()
        // Clears the static source provider so later tests do not inherit this fake microphone.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun startGoesForegroundWithStopAction() {
        // The static start helper only requests the service. The startService call below is what
        // actually runs create and startCommand.
        SoundControlService.start(app)
        assertEquals(SoundControlService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // The foreground notification must carry exactly one action, titled with the
        // stop-listening string.
        val notification = shadowOf(startService()).lastForegroundNotification
        assertEquals(app.getString(R.string.action_stop_listening), notification.actions.single().title)
        assertTrue(DetectionBus.state.value.running)
        assertTrue(DetectionBus.state.value.listening)
    }

    @Test
    fun refusedForegroundShowsErrorAndStops() {
        // The service is created but not yet started, so startForeground can be set to throw
        // before startCommand runs.
        val service = Robolectric.buildService(SoundControlService::class.java).create().also { controller = it }.get()
        shadowOf(service).setThrowInStartForeground(IllegalStateException("denegado"))
        controller!!.startCommand(0, 1)

        assertEquals(app.getString(R.string.error_foreground_denied), DetectionBus.state.value.error)
        assertFalse(DetectionBus.state.value.running)
        // When the foreground start is refused, the error must reach DetectionBus, running must be
        // false, and the service must stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun threeClapsToggleTorchThroughDefaultRule() {
        startService()
        // The default torch rule is expected to fire on three claps, record a last event and give
        // haptic feedback.
        play(claps(3))

        assertTrue(camera.getTorchMode("0"))
        assertTrue(DetectionBus.state.value.lastEvent!!.isNotEmpty())
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertTrue(shadowOf(vibrator).milliseconds > 0)
    }

    @Test
    fun disabledOrMismatchedClapRuleDoesNotRun() {
        // Disables the default torch rule and adds a three-clap torch rule with a SCREEN_OFF
        // condition. The test expects neither rule to run.
        repo.update { config ->
            config.copy(
                rules = config.rules.map { if (it.id == "torch") it.copy(enabled = false) else it } +
                    Rule(id = "off", claps = 3, action = ActionType.TOGGLE_FLASHLIGHT, condition = ScreenCondition.SCREEN_OFF)
            )
        }
        startService()
        play(claps(3))

        // Se oyeron las tres palmadas, pero la linterna ni se toco y no hubo evento.
        assertEquals(3, DetectionBus.state.value.clapTick)
        assertFalse(camera.getTorchMode("0"))
        assertNull(DetectionBus.state.value.lastEvent)
    }

    @Test
    fun recognizedPhraseRunsVoiceRuleOnce() {
        // Marks on-device recognition as available, so the service can create a speech recognizer
        // in VOICE mode.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        repo.update { it.copy(listeningMode = ListeningMode.VOICE, rules = listOf(callRule(TriggerType.VOICE))) }
        startService()
        // Runs pending main-looper work, so the recognizer exists before the test fetches it.
        idle()

        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        // Both a partial result and a final result contain the phrase. The final result's capital
        // letter and period do not stop it matching.
        recognizer.triggerOnPartialResults(heard("llama a casa"))
        recognizer.triggerOnResults(heard("Llama a casa."))
        idle()

        assertEquals("Llama a casa.", DetectionBus.state.value.lastHeard)
        // CALL_PHONE is not granted in this test, so the call action opens the dialer.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
        // nextStartedActivity removed the dial intent above, so null here shows the rule ran once,
        // not once per result.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun closeUtteranceRunsVoiceprintRuleAndFarOneDoesNot() {
        // Records two enrollment takes through VoiceEnroller from the same fake microphone before
        // the service starts. Both use the same synthetic voice, a 140 Hz pitch with a formant
        // gliding from 500 to 2500 Hz, but different noise seeds.
        val takes = listOf(1, 3).map { seed ->
            frames.addAll(quiet(seed) + voiced(seed, 140.0, 500.0, 2500.0))
            (runBlocking { VoiceEnroller(app).recordTake() } as TakeResult.Success).frames
        }
        // Stores a voiceprint for rule id "call" from the two takes and their average pairwise DTW
        // distance.
        VoiceprintStore(app).save(Voiceprint("call", takes, DtwMatcher.averagePairwiseDistance(takes)))
        repo.update { it.copy(rules = listOf(callRule(TriggerType.VOICEPRINT))) }
        startService()

        // The same voice with a third seed is expected to match and start the dialer.
        play(quiet(2) + voiced(2, 140.0, 500.0, 2500.0))
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)

        // A higher 320 Hz pitch with the formant held at 1500 Hz is expected not to match.
        play(quiet(4) + voiced(4, 320.0, 1500.0, 1500.0))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun stopReleasesMicrophone() {
        startService()
        // Playing nothing still waits for 70 idle reads, which proves the microphone loop is
        // running before destroy.
        play(emptyList())
        controller!!.destroy()
        controller = null

        // The captured record is back in STATE_UNINITIALIZED, which shows the service released it.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record!!.state)
        assertFalse(DetectionBus.state.value.running)
        assertFalse(DetectionBus.state.value.listening)
    }

    @Test
    @Config(shadows = [RefusedMicrophone::class])
    fun refusedMicrophoneShowsError() {
        // RefusedMicrophone makes native_start return ERROR, so recording cannot start and the
        // mic-unavailable error must appear.
        startService()
        assertEquals(app.getString(R.string.error_mic_unavailable), DetectionBus.state.value.error)
    }

    /** Microfono que otra app tiene ocupado: no arranca a grabar. */
    @Implements(AudioRecord::class)
    class RefusedMicrophone {
        @Implementation
        fun native_start(syncEvent: Int, sessionId: Int): Int = AudioRecord.ERROR
    }

    /**
     * Runs create, then startCommand with flags 0 and startId 1. The controller is kept so
     * tearDown can destroy the service.
     */
    private fun startService(): SoundControlService =
        Robolectric.buildService(SoundControlService::class.java).create().startCommand(0, 1)
            .also { controller = it }.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Encola el audio y espera a que el servicio lo lea entero y ~1 s de silencio despues. */
    private fun play(pcm: List<ShortArray>) {
        // Reset before queuing, so only empty reads after this audio count.
        idleReads.set(0)
        frames.addAll(pcm)
        val deadline = System.currentTimeMillis() + 10_000
        // 70 empty reads of 256 samples is about 1.1 s of silence at 16 kHz after the queued
        // audio. The 10 s wall-clock deadline turns a stalled service into a clear failure.
        while (idleReads.get() < 70) {
            check(System.currentTimeMillis() < deadline) { "El servicio no consumio el audio" }
            Thread.sleep(5)
        }
        // Then runs the main looper, so anything queued on it during processing runs before the
        // caller asserts.
        idle()
    }

    private fun callRule(trigger: TriggerType) =
        Rule(id = "call", trigger = trigger, phrase = "llama a casa", action = ActionType.CALL_PHONE, phoneNumber = "600000000")

    private fun heard(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    /**
     * Uniform samples from -amplitude to +amplitude inclusive. nextInt's upper bound is exclusive,
     * hence the +1.
     */
    private fun noise(random: Random, amplitude: Int) =
        ShortArray(FRAME) { random.nextInt(-amplitude, amplitude + 1).toShort() }

    private fun quiet(seed: Int): List<ShortArray> {
        val random = Random(seed)
        // 30 frames of noise within ±30, about 0.48 s of near-silence at 16 kHz.
        return List(30) { noise(random, 30) }
    }

    /** Ruido de fondo y rafagas de ruido fuerte de una trama, separadas ~300 ms. */
    private fun claps(count: Int): List<ShortArray> {
        val random = Random(7)
        // Each clap is one frame of loud noise within ±16000 followed by 18 quiet frames. That is
        // 19 × 256 = 4864 samples, about 0.30 s between clap onsets. Fixed seeds make the audio
        // the same on every run.
        return quiet(7) + List(count) { listOf(noise(random, 16_000)) + List(18) { noise(random, 30) } }.flatten()
    }

    /** Voz sintetica de 0,8 s: armonicos de [f0] con un formante que va de [from] a [to] Hz. */
    private fun voiced(seed: Int, f0: Double, from: Double, to: Double): List<ShortArray> {
        val random = Random(seed)
        // 50 frames × 256 = 12800 samples, which is 0.8 s at 16 kHz.
        val n = 50 * FRAME
        val wave = DoubleArray(n) { i ->
            val formant = from + (to - from) * i / n
            (1 until (7000 / f0).toInt()).sumOf { h -> sin(2 * PI * f0 * h * i / 16_000) / (1 + ((h * f0 - formant) / 150).pow(2)) }
        }
        // The wave is scaled to a peak of 12000, ±30 noise is added, and the result is cut into 50
        // frames.
        val peak = wave.maxOf { abs(it) }
        return List(50) { k -> ShortArray(FRAME) { i -> (wave[k * FRAME + i] / peak * 12_000 + random.nextInt(-30, 31)).toInt().toShort() } }
    }

    private companion object {
        /**
         * Samples per frame, used for every synthetic frame and slice.
         */
        const val FRAME = 256
    }
}
