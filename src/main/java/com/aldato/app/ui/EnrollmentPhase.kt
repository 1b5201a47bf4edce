package com.aldato.app.ui

/** Fases del asistente de entrenamiento de un trigger. */
enum class EnrollmentPhase { READY, RECORDING, PROCESSING, SAVED }
