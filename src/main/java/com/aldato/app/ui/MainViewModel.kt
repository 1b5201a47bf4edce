package com.aldato.app.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldato.app.R
import com.aldato.app.audio.DetectionBus
import com.aldato.app.audio.EngineState
import com.aldato.app.data.ActionType
import com.aldato.app.data.AppConfig
import com.aldato.app.data.ListeningMode
import com.aldato.app.data.Rule
import com.aldato.app.data.RuleRepository
import com.aldato.app.data.ScreenCondition
import com.aldato.app.service.SoundControlService
import com.aldato.app.voice.DtwMatcher
import com.aldato.app.voice.TakeResult
import com.aldato.app.voice.VoiceEnroller
import com.aldato.app.voice.Voiceprint
import com.aldato.app.voice.VoiceprintStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State holder for the main screen. It exposes configuration, engine and permission
 * state and forwards user actions to the repository.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = RuleRepository.get(application)
    private val voiceprintStore = VoiceprintStore(application)
    private val enroller = VoiceEnroller(application)

    val config: StateFlow<AppConfig> = repository.config
    val engine: StateFlow<EngineState> = DetectionBus.state

    /**
     * Permissions are read once at construction. They change outside the app, so
     * refreshPermissions must be called when the screen returns.
     */
    private val _permissions = MutableStateFlow(readPermissions())
    val permissions: StateFlow<PermissionState> = _permissions.asStateFlow()

    private val _editingRule = MutableStateFlow<Rule?>(null)
    val editingRule: StateFlow<Rule?> = _editingRule.asStateFlow()

    /** Open wizard, or null when no enrollment is underway. */
    private val _enrollment = MutableStateFlow<EnrollmentState?>(null)
    val enrollment: StateFlow<EnrollmentState?> = _enrollment.asStateFlow()

    /** Takes recorded so far in the current enrollment. */
    private val takes = mutableListOf<List<FloatArray>>()

    private var serviceWasRunning = false

    // ── Settings and rules ────────────────────────────────────────────────

    fun refreshPermissions() {
        _permissions.value = readPermissions()
    }

    fun toggleService() {
        val app = getApplication<Application>()
        if (engine.value.running) SoundControlService.stop(app)
        else {
            // Starting also persists the enabled setting. Stopping here only stops the service.
            repository.serviceEnabled = true
            SoundControlService.start(app)
        }
    }

    fun setListeningMode(mode: ListeningMode) = repository.setListeningMode(mode)

    fun setSensitivity(value: Float) = repository.update { it.copy(sensitivity = value) }

    fun setListenOnlyWhenScreenOff(value: Boolean) =
        repository.update { it.copy(listenOnlyWhenScreenOff = value) }

    fun setStartOnBoot(value: Boolean) = repository.update { it.copy(startOnBoot = value) }

    fun setHapticFeedback(value: Boolean) = repository.update { it.copy(hapticFeedback = value) }

    fun setRuleEnabled(id: String, enabled: Boolean) = repository.setRuleEnabled(id, enabled)

    fun restoreDefaults() = repository.restoreDefaults()

    fun startEditing(rule: Rule) {
        _editingRule.value = rule
    }

    fun startCreating() {
        // The same clap count can appear on several rules, so the set only says which counts are
        // taken.
        val used = config.value.rules.map { it.claps }.toSet()
        // First clap count from 2 to 5 not yet taken by a rule, else 2.
        val claps = (Rule.MIN_CLAPS..Rule.MAX_CLAPS).firstOrNull { it !in used } ?: Rule.MIN_CLAPS
        _editingRule.value = Rule(
            id = RuleRepository.newRuleId(),
            claps = claps,
            action = ActionType.WAKE_SCREEN,
            condition = ScreenCondition.ALWAYS,
        )
    }

    fun cancelEditing() {
        _editingRule.value = null
    }

    fun saveRule(rule: Rule) {
        repository.upsertRule(rule)
        _editingRule.value = null
    }

    fun deleteRule(id: String) {
        repository.deleteRule(id)
        // Deleting a rule also removes its voiceprint, so no fingerprint is left for an unknown
        // id.
        voiceprintStore.delete(id)
        _editingRule.value = null
    }

    // ── Voice fingerprints ────────────────────────────────────────────────

    fun setVoiceprintTolerance(value: Float) =
        repository.update { it.copy(voiceprintTolerance = value) }

    fun startEnrollment(rule: Rule) {
        _editingRule.value = rule
        takes.clear()
        // The service holds the microphone while it listens; the wizard cannot
        // record at the same time, so listening is paused for the session and
        // put back exactly as it was found.
        serviceWasRunning = engine.value.running
        if (serviceWasRunning) SoundControlService.stop(getApplication())
        _enrollment.value = EnrollmentState(rule = rule)
    }

    /** Discards the takes so far and starts three fresh ones. */
    fun repeatEnrollment() {
        takes.clear()
        // If no wizard is open this does nothing, because the copy runs only on a non-null state.
        _enrollment.update {
            it?.copy(takesDone = 0, phase = EnrollmentPhase.READY, messageRes = null, unreliable = false)
        }
    }

    fun recordNextTake() {
        val current = _enrollment.value ?: return
        // This ignores a second tap while a take is recording, so two recordings never run at
        // once.
        if (current.phase == EnrollmentPhase.RECORDING) return

        _enrollment.value = current.copy(phase = EnrollmentPhase.RECORDING, messageRes = null)

        viewModelScope.launch {
            // Short pause so the microphone can be handed over before recording.
            delay(MIC_HANDOVER_MS)
            when (
                val result = enroller.recordTake { level, hearing ->
                    _enrollment.update { state -> state?.copy(levelDb = level, hearing = hearing) }
                }
            ) {
                is TakeResult.Success -> onTakeRecorded(result.frames)
                // A failed take leaves earlier successful takes in place. Only this attempt has to
                // be repeated.
                TakeResult.Silence -> failTake(R.string.enroll_error_silence)
                TakeResult.TooShort -> failTake(R.string.enroll_error_short)
                TakeResult.MicrophoneUnavailable -> failTake(R.string.enroll_error_mic)
            }
        }
    }

    private suspend fun onTakeRecorded(frames: List<FloatArray>) {
        takes.add(frames)
        // The take is added before checking the wizard, because the recording coroutine can finish
        // after finishEnrollment has already cleared the state. In that case nothing else is
        // updated.
        val current = _enrollment.value ?: return

        // A voiceprint needs exactly three takes. Until then each success returns to READY with
        // the count shown.
        if (takes.size < Voiceprint.REQUIRED_TAKES) {
            _enrollment.value = current.copy(takesDone = takes.size, phase = EnrollmentPhase.READY, hearing = false)
            return
        }

        val processing = current.copy(takesDone = takes.size, phase = EnrollmentPhase.PROCESSING)
        _enrollment.value = processing
        // The takes are copied here on the main thread, because the shared list is cleared on
        // repeat or finish, and that must not empty the saved voiceprint.
        val recorded = takes.toList()
        // Pairwise distance over three takes and the file write run off the main thread.
        // PROCESSING is shown meanwhile.
        val saved = withContext(Dispatchers.Default) {
            val intra = DtwMatcher.averagePairwiseDistance(recorded)
            val print = Voiceprint(current.rule.id, recorded, intra)
            if (voiceprintStore.save(print)) print else null
        }
        // A repeat or finish meanwhile has replaced the wizard, which is left as it is.
        if (_enrollment.value !== processing) return

        // If saving fails, the wizard returns to READY with a message. The third take is dropped,
        // so the retry records it again and saves three takes.
        if (saved == null) {
            takes.removeAt(takes.lastIndex)
            _enrollment.value = processing.copy(takesDone = takes.size)
            failTake(R.string.enroll_error_save)
            return
        }
        _enrollment.value = current.copy(
            takesDone = takes.size,
            phase = EnrollmentPhase.SAVED,
            hearing = false,
            unreliable = !saved.isReliable,
        )
        // Marks the rule in the open editor as enrolled so the form reflects it without reloading.
        _editingRule.update { it?.copy(hasVoiceprint = true) }
    }

    private fun failTake(messageRes: Int) {
        _enrollment.update {
            it?.copy(phase = EnrollmentPhase.READY, hearing = false, messageRes = messageRes)
        }
    }

    fun finishEnrollment() {
        takes.clear()
        _enrollment.value = null
        // The service is restarted only if it was listening when enrollment began. The flag is
        // reset so a later finish cannot restart it again.
        if (serviceWasRunning) SoundControlService.start(getApplication())
        serviceWasRunning = false
    }

    private fun readPermissions(): PermissionState {
        val app = getApplication<Application>()
        val power = app.getSystemService(PowerManager::class.java)
        // Before Android 13 notifications need no runtime grant, so they count as granted. A
        // missing PowerManager counts as restricted.
        return PermissionState(
            microphone = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
            notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED,
            batteryUnrestricted = power?.isIgnoringBatteryOptimizations(app.packageName) ?: false,
            overlay = Settings.canDrawOverlays(app),
            call = ContextCompat.checkSelfPermission(app, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }

    private companion object {
        /** Pause before an enrollment take starts recording. */
        const val MIC_HANDOVER_MS = 350L
    }
}
