package com.aldato.app.audio

/**
 * Agrupa eventos de palmada en rafagas y devuelve cuantas palmadas tuvo cada rafaga
 * cuando su ventana expira.
 */
class ClapPatternMatcher(
    private val minGapMs: Long = 90,
    private val maxGapMs: Long = 700,
    private val maxClaps: Int = 6
) {
    private val burst = ArrayList<Long>(8)

    val pending: Int
        get() = burst.size

    fun onClap(timeMs: Long) {
        burst.lastOrNull()?.let { last ->
            val gap = timeMs - last
            // Claps less than 90 ms apart are ignored and do not extend the window.
            if (gap < minGapMs) return
            // A late clap starts a new burst. The previous burst is lost if poll did not report it
            // first.
            if (gap > maxGapMs) burst.clear()
        }
        // Once maxClaps is reached, further claps are dropped and do not extend the window.
        if (burst.size < maxClaps) burst += timeMs
    }

    /** Devuelve cuantas palmadas forman la rafaga cuando expira su ventana. */
    fun poll(nowMs: Long): Int? {
        val last = burst.lastOrNull() ?: return null
        if (nowMs - last <= maxGapMs) return null
        val count = burst.size
        burst.clear()
        return count
    }

    fun reset() = burst.clear()
}
