package com.aldato.app.ui

import androidx.annotation.StringRes
import com.aldato.app.data.Rule
import com.aldato.app.voice.Voiceprint

/** Estado de la sesión de entrenamiento de un trigger sobre una regla. */
data class EnrollmentState(
    val rule: Rule,
    val takesDone: Int = 0, // Tomas ya capturadas.
    val phase: EnrollmentPhase = EnrollmentPhase.READY,
    val levelDb: Float = -100f, // Nivel instantáneo del micro (barra "te oigo").
    val hearing: Boolean = false, // El instante actual supera el umbral.
    @StringRes val messageRes: Int? = null, // Aviso para el usuario, si lo hay.
    val unreliable: Boolean = false, // El entrenamiento resultó poco fiable.
) {
    /** Tomas que se piden. */
    val total: Int get() = Voiceprint.REQUIRED_TAKES
}
