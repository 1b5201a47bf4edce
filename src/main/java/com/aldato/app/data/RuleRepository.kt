/*
 * Keeps the app configuration, meaning the rule list and the listening settings, in private
 * SharedPreferences and publishes it as a StateFlow. The single instance loads everything once
 * when it is built. Rules are parsed from a JSON array, entries that cannot be used are dropped,
 * and the factory rules are used when no rule string is stored or the string cannot be read. Every
 * rule or mode change goes through update, which transforms the current value, publishes it and
 * writes all keys back. serviceEnabled is read and written straight from prefs and is not part of
 * the published config.
 */
package com.aldato.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.aldato.app.voice.VoiceprintMatcher
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Guarda la configuracion en SharedPreferences y la publica como flujo para
 * quien necesite reaccionar a sus cambios.
 */
class RuleRepository private constructor(context: Context) {

    /**
     * The application context is used, so the singleton never keeps an Activity alive; only the
     * context passed on the first get call is used.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * load() runs while the object is being constructed and reads prefs, so this property must
     * stay declared after prefs.
     */
    private val _config = MutableStateFlow(load())

    /** Ultimo estado conocido. */
    val config: StateFlow<AppConfig> = _config.asStateFlow()

    /** Si el servicio de escucha estaba activado. */
    var serviceEnabled: Boolean
        get() = prefs.getBoolean(KEY_SERVICE_ENABLED, false)
        set(value) = prefs.edit { putBoolean(KEY_SERVICE_ENABLED, value) }

    /** Parte del estado actual, publica el resultado y lo guarda. */
    fun update(transform: (AppConfig) -> AppConfig) {
        // The transform always starts from the last published value, not from what is on disk.
        val next = transform(_config.value)
        // The new value is published before saving, so collectors see it without waiting for the
        // write.
        _config.value = next
        // Every key is rewritten, including settings the transform did not touch.
        save(next)
    }

    /**
     * Anade o sustituye una regla (mismo [Rule.id]) y deja el listado entero
     * ordenado segun [RULE_ORDER].
     */
    fun upsertRule(rule: Rule) = update { current ->
        val rules = current.rules.toMutableList()
        val index = rules.indexOfFirst { it.id == rule.id }
        // indexOfFirst returns -1 for an unknown id, so the rule is appended, and the sort below
        // then places it.
        if (index >= 0) rules[index] = rule else rules.add(rule)
        current.copy(rules = rules.sortedWith(RULE_ORDER))
    }

    fun setListeningMode(mode: ListeningMode) = update {
        it.copy(listeningMode = mode)
    }

    fun deleteRule(id: String) = update { current ->
        current.copy(rules = current.rules.filterNot { it.id == id })
    }

    /** El interruptor de cada regla: no se borra, se aparca. */
    fun setRuleEnabled(id: String, enabled: Boolean) = update { current ->
        current.copy(
            rules = current.rules.map {
                if (it.id == id) it.copy(enabled = enabled) else it
            }
        )
    }

    /**
     * Only the rules are reset; mode, sensitivity and the other settings keep their current
     * values.
     */
    fun restoreDefaults() = update { it.copy(rules = defaultRules()) }

    private fun load(): AppConfig {
        val raw = prefs.getString(KEY_RULES, null)
        // Only a missing key gives the factory rules; a stored empty array "[]" loads as no rules
        // at all.
        val rules = if (raw == null) defaultRules() else parseRules(raw)

        return AppConfig(
            rules = rules.sortedWith(RULE_ORDER),
            listeningMode = enumOrNull<ListeningMode>(prefs.getString(KEY_MODE, "") ?: "")
                ?: ListeningMode.CLAPS,
            sensitivity = prefs.getFloat(KEY_SENSITIVITY, 0.5f),
            voiceprintTolerance = prefs.getFloat(KEY_VOICE_TOLERANCE, VoiceprintMatcher.DEFAULT_TOLERANCE),
            listenOnlyWhenScreenOff = prefs.getBoolean(KEY_ONLY_SCREEN_OFF, false),
            startOnBoot = prefs.getBoolean(KEY_START_ON_BOOT, false),
            hapticFeedback = prefs.getBoolean(KEY_HAPTIC, true)
        )
    }

    /**
     * The core-ktx edit block applies the changes asynchronously by default.
     */
    private fun save(config: AppConfig) = prefs.edit {
        putString(KEY_RULES, serializeRules(config.rules))
        putString(KEY_MODE, config.listeningMode.name)
        putFloat(KEY_SENSITIVITY, config.sensitivity)
        putFloat(KEY_VOICE_TOLERANCE, config.voiceprintTolerance)
        putBoolean(KEY_ONLY_SCREEN_OFF, config.listenOnlyWhenScreenOff)
        putBoolean(KEY_START_ON_BOOT, config.startOnBoot)
        putBoolean(KEY_HAPTIC, config.hapticFeedback)
    }

    private fun serializeRules(rules: List<Rule>): String {
        val array = JSONArray()
        for (rule in rules) {
            array.put(
                JSONObject()
                    .put("id", rule.id)
                    .put("trigger", rule.trigger.name)
                    .put("claps", rule.claps)
                    .put("phrase", rule.phrase)
                    .put("action", rule.action.name)
                    .put("phone", rule.phoneNumber.orEmpty())
                    .put("voiceprint", rule.hasVoiceprint)
                    .put("condition", rule.condition.name)
                    .put("enabled", rule.enabled)
            )
        }
        return array.toString()
    }

    private fun parseRules(raw: String): List<Rule> = try {
        val array = JSONArray(raw)
        val rules = mutableListOf<Rule>()
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped.
            val obj = array.optJSONObject(i) ?: continue
            // Sin una accion reconocible la regla se descarta.
            val action = enumOrNull<ActionType>(obj.optString("action")) ?: continue
            rules.add(
                Rule(
                    id = obj.optString("id").ifBlank { newRuleId() },
                    trigger = enumOrNull<TriggerType>(obj.optString("trigger"))
                        ?: TriggerType.CLAPS,
                    claps = obj.optInt("claps", 2)
                        .coerceIn(Rule.MIN_CLAPS, Rule.MAX_CLAPS),
                    phrase = obj.optString("phrase"),
                    action = action,
                    phoneNumber = obj.optString("phone").ifBlank { null },
                    hasVoiceprint = obj.optBoolean("voiceprint", false),
                    condition = enumOrNull<ScreenCondition>(obj.optString("condition"))
                        ?: ScreenCondition.ALWAYS,
                    enabled = obj.optBoolean("enabled", true)
                )
            )
        }
        rules
    } catch (e: Exception) {
        // Any exception, such as raw not being a JSON array, replaces the whole list with the
        // factory rules.
        Log.w(TAG, "Configuracion guardada ilegible, se vuelve a la de fabrica", e)
        defaultRules()
    }

    /**
     * enumValueOf throws on an unknown or differently cased name; runCatching turns that into
     * null.
     */
    private inline fun <reified T : Enum<T>> enumOrNull(name: String): T? =
        runCatching { enumValueOf<T>(name) }.getOrNull()

    companion object {
        private const val TAG = "RuleRepository"
        private const val PREFS_NAME = "control_por_sonido"

        private const val KEY_RULES = "rules"
        private const val KEY_MODE = "listening_mode"
        private const val KEY_SENSITIVITY = "sensitivity"
        private const val KEY_VOICE_TOLERANCE = "voiceprint_tolerance"
        private const val KEY_ONLY_SCREEN_OFF = "only_screen_off"
        private const val KEY_START_ON_BOOT = "start_on_boot"
        private const val KEY_HAPTIC = "haptic"
        private const val KEY_SERVICE_ENABLED = "service_enabled"

        /** Por disparador, luego numero de palmadas y luego frase. */
        private val RULE_ORDER = compareBy<Rule>(
            { it.trigger.ordinal },
            { it.claps },
            { it.phrase }
        )

        /** Instancia unica. */
        @Volatile
        private var instance: RuleRepository? = null

        // Double-checked locking: @Volatile makes a finished instance visible to other threads,
        // and the second check inside the lock stops two threads from both building one.
        fun get(context: Context): RuleRepository = instance ?: synchronized(this) {
            instance ?: RuleRepository(context).also { instance = it }
        }

        /** Identificador nuevo para una regla recien creada. */
        fun newRuleId(): String = UUID.randomUUID().toString()
    }
}
