/*
 * Checks PhraseMatcher.match. Case, punctuation and accents in the heard text are ignored, and an
 * accented phrase matches unaccented speech. The phrase must appear as whole words, so a longer
 * word does not count. Disabled rules and rules whose trigger is not VOICE are never matched.
 */
package com.aldato.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhraseMatcherTest {
    private val torch = Rule(id = "torch", trigger = TriggerType.VOICE, phrase = "enciende la linterna", action = ActionType.TOGGLE_FLASHLIGHT)
    private val music = Rule(id = "music", trigger = TriggerType.VOICE, phrase = "Música", action = ActionType.MEDIA_PLAY_PAUSE)

    @Test
    fun heardTextMatchesWholeWordsOfAnEnabledVoiceRule() {
        val rules = listOf(torch, music)
        assertEquals(torch, PhraseMatcher.match("Oye, ¡enciende la LINTERNA por favor!", rules))
        assertEquals(music, PhraseMatcher.match("pon musica", rules))
        assertNull(PhraseMatcher.match("enciende la linternita", rules))
        assertNull(PhraseMatcher.match("enciende la linterna", listOf(torch.copy(enabled = false))))
        assertNull(PhraseMatcher.match("enciende la linterna", listOf(torch.copy(trigger = TriggerType.VOICEPRINT))))
    }
}
