package com.aldato.app.data

import java.text.Normalizer
import java.util.Locale

/**
 * Compara lo que oye el reconocedor con las frases de las reglas sin tener en
 * cuenta mayusculas, tildes, signos ni espacios de mas.
 */
object PhraseMatcher {

    private val MARKS = Regex("\\p{Mn}+")
    private val NOT_WORD = Regex("[^\\p{L}\\p{Nd}]+")

    /** "¡Enciende  la Linterna!" -> "enciende la linterna". */
    fun normalize(phrase: String): String =
        Normalizer.normalize(phrase.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(MARKS, "")
            .replace(NOT_WORD, " ")
            .trim()

    /**
     * La regla de voz activa cuya frase aparece, como palabras completas, en lo oido.
     * Si varias encajan gana la frase mas larga, que es la mas concreta.
     */
    fun match(heard: String, rules: List<Rule>): Rule? {
        val text = " ${normalize(heard)} "
        return rules
            .filter { it.enabled && it.trigger == TriggerType.VOICE }
            .map { it to normalize(it.phrase) }
            .filter { (_, phrase) -> phrase.isNotEmpty() && text.contains(" $phrase ") }
            .maxByOrNull { (_, phrase) -> phrase.length }
            ?.first
    }
}
