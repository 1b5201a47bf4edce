package com.aldato.app.voice

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * DTW (Dynamic Time Warping) entre secuencias de vectores de características.
 *
 * Alinea no-linealmente dos performances de la misma palabra: tolera que una toma sea más lenta que
 * otra o que el fonema se estire. El alineamiento se limita a una ventana de Sakoe-Chiba (banda
 * diagonal) alrededor de la pendiente entre ambas secuencias.
 */
object DtwMatcher {

    /**
     * Marks unreachable cells. Such cells are skipped, never summed, so dividing by four only
     * leaves headroom below Float.MAX_VALUE.
     */
    private const val INFINITY = Float.MAX_VALUE / 4f
    private const val BAND_RATIO = 0.25f

    /** Distancia DTW entre dos secuencias, normalizada por (n + m). */
    fun normalizedDistance(a: List<FloatArray>, b: List<FloatArray>): Float {
        val n = a.size
        val m = b.size
        if (n == 0 || m == 0) return Float.MAX_VALUE
        // La banda cubre al menos la diferencia de longitudes más un margen de 5 frames.
        val band = max((BAND_RATIO * max(n, m)).roundToInt(), abs(n - m) + 5)

        var previous = FloatArray(m + 1) { INFINITY }
        var current = FloatArray(m + 1) { INFINITY }
        previous[0] = 0f

        for (i in 1..n) {
            current.fill(INFINITY)
            // Band center follows the diagonal slope m/n. Example: i = 21, n = 40, m = 30 gives 20
            // * 0.75 = 15.
            val center = ((i - 1) * (m.toFloat() / n)).roundToInt()
            val jStart = max(1, center - band + 1)
            val jEnd = min(m, center + band + 1)
            for (j in jStart..jEnd) {
                val best = min(previous[j], min(current[j - 1], previous[j - 1]))
                if (best >= INFINITY) continue
                current[j] = best + distance(a[i - 1], b[j - 1])
            }
            // After the swap, previous holds row i, which the next row reads; the old row is
            // reused as scratch.
            val swap = previous
            previous = current
            current = swap
        }

        val total = previous[m]
        // If the path never reaches (n, m), the result is Float.MAX_VALUE, not a sum.
        if (total >= INFINITY) return Float.MAX_VALUE
        return total / (n + m)
    }

    fun averagePairwiseDistance(templates: List<List<FloatArray>>): Float {
        if (templates.size < 2) return Float.MAX_VALUE
        var sum = 0f
        var count = 0
        for (i in templates.indices) {
            for (j in i + 1 until templates.size) {
                val d = normalizedDistance(templates[i], templates[j])
                // One unreachable pair makes the whole average Float.MAX_VALUE.
                if (d >= Float.MAX_VALUE) return Float.MAX_VALUE
                sum += d
                count++
            }
        }
        return if (count == 0) Float.MAX_VALUE else sum / count
    }

    private fun distance(a: FloatArray, b: FloatArray): Float {
        var sum = 0f
        for (k in a.indices) {
            val d = a[k] - b[k]
            sum += d * d
        }
        return sqrt(sum)
    }
}
