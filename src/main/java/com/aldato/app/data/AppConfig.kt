package com.aldato.app.data

import com.aldato.app.voice.VoiceprintMatcher

/** Todo lo que el usuario configura, tal y como lo guarda [RuleRepository]. */
data class AppConfig(
    val rules: List<Rule> = defaultRules(),
    val listeningMode: ListeningMode = ListeningMode.CLAPS,
    /** 0 = poco sensible, 1 = muy sensible. */
    val sensitivity: Float = 0.5f,
    /** Multiplica la dispersion de cada huella de voz al compararla. */
    val voiceprintTolerance: Float = VoiceprintMatcher.DEFAULT_TOLERANCE,
    val listenOnlyWhenScreenOff: Boolean = false,
    val startOnBoot: Boolean = false,
    val hapticFeedback: Boolean = true,
)
