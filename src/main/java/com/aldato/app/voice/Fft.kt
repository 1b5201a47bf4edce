package com.aldato.app.voice

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Transformada rápida de Fourier (Cooley-Tukey, radix 2) para potencia espectral.
 *
 * Los buffers de trabajo se reutilizan entre llamadas: [powerSpectrum] no asigna memoria.
 * No es thread-safe; usar un solo hilo por instancia.
 */
class Fft(private val size: Int) {

    init {
        // A power of two has a single set bit, so size and (size - 1) is zero.
        require(size > 0 && (size and (size - 1)) == 0) { "El tamaño de FFT debe ser potencia de dos: $size" }
    }

    /**
     * Only half a turn is stored. The butterflies index k = multiples of size / length up to half
     * - 1, which stays below size / 2.
     */
    private val cosTable = FloatArray(size / 2) { i -> cos(2.0 * PI * i / size).toFloat() }
    private val sinTable = FloatArray(size / 2) { i -> sin(2.0 * PI * i / size).toFloat() }
    private val real = FloatArray(size)
    private val imaginary = FloatArray(size)

    /**
     * Calcula el espectro de potencia (módulo al cuadrado) de [length] muestras de [window]
     * rellenadas con ceros hasta el tamaño de la FFT.
     *
     * @param output arreglo donde se escribe el resultado, una posición por bin
     */
    fun powerSpectrum(window: FloatArray, length: Int, output: FloatArray) {
        // Input longer than the FFT is truncated; shorter input is zero-padded.
        val count = min(length, size)
        for (i in 0 until count) {
            real[i] = window[i]
            imaginary[i] = 0f
        }
        for (i in count until size) {
            real[i] = 0f
            imaginary[i] = 0f
        }
        transform()
        // output may be at most size long. For real input, bins above binCount() mirror the lower
        // ones.
        for (bin in output.indices) {
            val re = real[bin]
            val im = imaginary[bin]
            output[bin] = re * re + im * im
        }
    }

    fun binCount(): Int = size / 2 + 1

    private fun transform() {
        // Reordenamiento por inversión de bits.
        var j = 0
        // Bit-reversed counter: j is i with its bits reversed; swapping only when i < j moves each
        // pair once.
        for (i in 1 until size) {
            var bit = size shr 1
            while ((j and bit) != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j or bit
            if (i < j) {
                var swap = real[i]; real[i] = real[j]; real[j] = swap
                swap = imaginary[i]; imaginary[i] = imaginary[j]; imaginary[j] = swap
            }
        }
        // Mariposas.
        var length = 2
        while (length <= size) {
            val step = size / length
            val half = length / 2
            var start = 0
            while (start < size) {
                var k = 0
                for (i in start until start + half) {
                    val pairIndex = i + half
                    // Multiplies by cos - i·sin, the forward twiddle e^(-2πik/N).
                    val tReal = cosTable[k] * real[pairIndex] + sinTable[k] * imaginary[pairIndex]
                    val tImaginary = cosTable[k] * imaginary[pairIndex] - sinTable[k] * real[pairIndex]
                    real[pairIndex] = real[i] - tReal
                    imaginary[pairIndex] = imaginary[i] - tImaginary
                    real[i] += tReal
                    imaginary[i] += tImaginary
                    k += step
                }
                start += length
            }
            length = length shl 1
        }
    }
}
