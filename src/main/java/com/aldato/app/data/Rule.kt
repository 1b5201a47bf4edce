package com.aldato.app.data

/**
 * Una regla: si el telefono oye X, hace A.
 *
 * El disparador puede ser patron de palmadas o frase hablada, y se decide con
 * [trigger]. Los campos de cada disparador conviven por defecto solo para
 * simplificar el guardado; [isComplete] mira unicamente los del elegido, asi que
 * cambiar de disparador nunca deja una regla "completa" por sobras del otro.
 */
data class Rule(
    val id: String,
    val trigger: TriggerType = TriggerType.CLAPS,

    /** Numero de palmadas del patron. Solo vale con [TriggerType.CLAPS]. */
    val claps: Int = 2,

    /** Frase a decir. No se usa con [TriggerType.CLAPS]. */
    val phrase: String = "",

    val action: ActionType,

    /** Numero de telefono, solo para las acciones que lo necesitan. */
    val phoneNumber: String? = null,

    /** Si ya hay grabada una huella de voz para esta frase. */
    val hasVoiceprint: Boolean = false,

    /** Cuando aplica el disparador. Por defecto, siempre. */
    val condition: ScreenCondition = ScreenCondition.ALWAYS,

    /** Desactivarla sin borrarla. */
    val enabled: Boolean = true
) {
    /** Regla de huella de voz cuya huella aun no se ha grabado. */
    val needsRecording: Boolean
        get() = trigger == TriggerType.VOICEPRINT && !hasVoiceprint

    /**
     * Lo minimo para que la regla se pueda usar: frase si el disparador no son
     * palmadas, huella grabada si hace falta y telefono si la accion lo pide.
     */
    val isComplete: Boolean
        get() = (trigger == TriggerType.CLAPS || phrase.isNotBlank()) &&
            !needsRecording &&
            (!action.needsPhoneNumber || !phoneNumber.isNullOrBlank())

    /**
     * Rules allow 2 to 5 claps. Only parseRules enforces this range, by clamping whatever it
     * loads. The Rule constructor accepts any count, and so do upsertRule and the default list.
     */
    companion object {
        // The default claps value of 2 equals this minimum. Loading a stored 0 or 1 gives back 2.
        const val MIN_CLAPS = 2
        // Loading a stored 7 gives back 5. Raising this limit also changes which saved counts
        // survive a reload.
        const val MAX_CLAPS = 5
    }
}

/** Configuracion inicial de fabrica. */
fun defaultRules(): List<Rule> = listOf(
    Rule(
        id = "wake",
        claps = 2,
        action = ActionType.WAKE_SCREEN,
        condition = ScreenCondition.SCREEN_OFF
    ),
    Rule(
        id = "torch",
        claps = 3,
        action = ActionType.TOGGLE_FLASHLIGHT,
        condition = ScreenCondition.ALWAYS
    ),
    Rule(
        id = "find",
        claps = 4,
        action = ActionType.FIND_PHONE,
        condition = ScreenCondition.ALWAYS,
        enabled = false
    ),
    Rule(
        // Ejemplo de regla disparada por voz.
        id = "voice-torch",
        trigger = TriggerType.VOICE,
        phrase = "enciende la linterna",
        action = ActionType.TOGGLE_FLASHLIGHT,
        condition = ScreenCondition.ALWAYS
    )
)
