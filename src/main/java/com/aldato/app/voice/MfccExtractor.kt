/*
 * Turns a sample buffer into MFCC vectors, one per hop, each with coefficients values. extract
 * slides a frameSize window hopSize samples at a time and passes each position to analyzeFrame.
 * analyzeFrame reuses the shared windowed and spectrum buffers and the single Fft, so an instance
 * must stay on one thread. The Hamming window, mel filter bank and DCT basis are built once, at
 * construction. After every frame is built, each coefficient's mean over the whole take is
 * subtracted in place.
 */
package com.aldato.app.voice

import com.aldato.app.audio.AudioCapture
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Extractor de MFCC (Mel-Frequency Cepstral Coefficients).
 *
 * Pipeline: pre-énfasis → framing con ventana Hamming → FFT → banco de filtros mel →
 * logaritmo → DCT-II → normalización por media cepstral (CMN).
 *
 * La normalización por media cepstral (CMN) es la técnica clásica que atenúa el "canal":
 * la respuesta espectral fija del micrófono de un dispositivo concreto.
 */
class MfccExtractor(
    private val sampleRate: Int = AudioCapture.SAMPLE_RATE,
    private val frameSize: Int = 400,
    private val hopSize: Int = 160,
    fftSize: Int = 512,
    melFilters: Int = 26,
    val coefficients: Int = 12
) {
    private val fft = Fft(fftSize)
    private val binCount = fft.binCount()
    private val spectrum = FloatArray(binCount)
    private val windowed = FloatArray(frameSize)
    private val hamming = FloatArray(frameSize) { i ->
        (0.54 - 0.46 * cos(2.0 * PI * i / (frameSize - 1))).toFloat()
    }
    private val filterBank = buildMelFilterBank(melFilters, fftSize)
    /**
     * Rows start at k + 1, so the zeroth DCT term, which is the plain sum of the log energies, is
     * never produced.
     */
    private val dctBasis: Array<FloatArray> = Array(coefficients) { k ->
        FloatArray(melFilters) { m -> cos(PI * (k + 1) * (m + 0.5) / melFilters).toFloat() }
    }

    /** Cantidad de frames que produce [length] muestras. */
    fun frameCount(length: Int): Int {
        if (length < frameSize) return 0
        // With the defaults, 16000 samples give (16000 - 400) / 160 + 1 = 98 frames, and a
        // trailing partial window is dropped.
        return (length - frameSize) / hopSize + 1
    }

    /** Extrae todos los frames MFCC, ya normalizados por media cepstral. */
    fun extract(samples: FloatArray, length: Int): List<FloatArray> {
        val frames = ArrayList<FloatArray>(frameCount(length))
        var offset = 0
        while (offset + frameSize <= length) {
            frames.add(analyzeFrame(samples, offset))
            offset += hopSize
        }
        applyCepstralMeanNormalization(frames)
        return frames
    }

    private fun analyzeFrame(samples: FloatArray, offset: Int): FloatArray {
        // Pre-énfasis (atenúa bajas frecuencias) + ventana Hamming.
        for (i in 0 until frameSize) {
            val index = offset + i
            // Only the buffer's first sample lacks a predecessor and uses 0. Later frames read the
            // sample just before their offset, so pre-emphasis stays continuous across overlapping
            // frames.
            val previous = if (index > 0) samples[index - 1] else 0f
            windowed[i] = (samples[index] - PRE_EMPHASIS * previous) * hamming[i]
        }
        fft.powerSpectrum(windowed, frameSize, spectrum)

        // Energía en cada filtro mel (en escala logarítmica).
        val logEnergies = FloatArray(filterBank.size)
        for (m in filterBank.indices) {
            val filter = filterBank[m]
            var energy = 0f
            for (bin in filter.startBin until filter.endBin) {
                energy += spectrum[bin] * filter.weights[bin - filter.startBin]
            }
            // FLOOR keeps ln finite when a filter collects no energy, as in a silent frame.
            logEnergies[m] = ln(FLOOR + energy)
        }

        // DCT-II: decorrelaciona las bandas y resume la forma del espectro.
        val result = FloatArray(coefficients)
        for (k in 0 until coefficients) {
            var sum = 0f
            val basis = dctBasis[k]
            for (m in logEnergies.indices) sum += logEnergies[m] * basis[m]
            result[k] = sum
        }
        return result
    }

    private fun applyCepstralMeanNormalization(frames: List<FloatArray>) {
        if (frames.isEmpty()) return
        val means = FloatArray(coefficients)
        for (frame in frames) {
            for (k in 0 until coefficients) means[k] += frame[k]
        }
        // After this division and the subtraction below, every coefficient averages to zero across
        // the returned frames.
        for (k in 0 until coefficients) means[k] /= frames.size
        for (frame in frames) {
            for (k in 0 until coefficients) frame[k] -= means[k]
        }
    }

    private fun buildMelFilterBank(count: Int, fftSize: Int): Array<MelFilter> {
        val lowMel = toMel(LOW_FREQ_HZ)
        val highMel = toMel(min(HIGH_FREQ_HZ, sampleRate / 2f))

        // The count + 2 points are evenly spaced in mel, with the top capped at half the sample
        // rate. They give each filter a left, center and right edge, and neighboring filters share
        // edges.
        val points = FloatArray(count + 2) { i ->
            toHz(lowMel + (highMel - lowMel) * i / (count + 1))
        }
        // For example, with fftSize 512 and a sample rate of 16000, 300 Hz gives 513 * 300 / 16000
        // = 9.6, which truncates to bin 9.
        val bins = IntArray(points.size) { i ->
            ((fftSize + 1) * points[i] / sampleRate).toInt().coerceIn(0, binCount - 1)
        }

        return Array(count) { m ->
            val left = bins[m]
            val center = bins[m + 1]
            val right = bins[m + 2]
            // When edges collapse into one bin, end moves one past center so the filter covers at
            // least one bin, but never past the last bin.
            val end = max(right, center + 1).coerceAtMost(binCount - 1)
            val start = min(left, center)
            val weights = FloatArray(max(1, end - start))
            for (bin in start until end) {
                weights[bin - start] = when {
                    // The weight rises from 0 at start to 1 at center, then falls toward 0 at end.
                    // A side with zero width gets a flat weight of 1.
                    bin < center && center > start -> (bin - start).toFloat() / (center - start)
                    bin >= center && end > center -> (end - bin).toFloat() / (end - center)
                    else -> 1f
                }
            }
            MelFilter(start, end, weights)
        }
    }

    private fun toMel(hz: Float): Float = (2595.0 * log10(1.0 + hz / 700.0)).toFloat()

    private fun toHz(mel: Float): Float = (700.0 * (10.0.pow(mel / 2595.0) - 1.0)).toFloat()

    private class MelFilter(val startBin: Int, val endBin: Int, val weights: FloatArray)

    private companion object {
        const val PRE_EMPHASIS = 0.97f
        const val FLOOR = 1e-10f
        const val LOW_FREQ_HZ = 300f
        const val HIGH_FREQ_HZ = 8_000f
    }
}
