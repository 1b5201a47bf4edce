package com.aldato.app.voice

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Guarda la huella del hablante de cada regla en un fichero del almacenamiento
 * privado de la app.
 */
class VoiceprintStore(context: Context) {

    private val directory = File(context.filesDir, DIRECTORY).apply { mkdirs() }
    private val cache = HashMap<String, Voiceprint>()

    @Synchronized
    fun save(voiceprint: Voiceprint): Boolean = try {
        // Layout: version, intraDistance, template count, then per template frame count, dims and
        // frames × dims floats. Two templates of 3 × 13 take 12 + 2 × (8 + 156) = 340 bytes.
        // Written to a temporary file renamed over the old one, so a failed write keeps the old file.
        val file = fileFor(voiceprint.ruleId)
        val temp = File(file.path + ".tmp")
        DataOutputStream(BufferedOutputStream(FileOutputStream(temp))).use { out ->
            out.writeInt(VERSION)
            out.writeFloat(voiceprint.intraDistance)
            out.writeInt(voiceprint.templates.size)
            voiceprint.templates.forEach { template ->
                out.writeInt(template.size)
                // Dims come from the first frame, and load reads every frame of the template at
                // that length. An empty template stores 0.
                out.writeInt(template.firstOrNull()?.size ?: 0)
                template.forEach { frame -> frame.forEach(out::writeFloat) }
            }
        }
        if (!temp.renameTo(file)) throw IOException("No se pudo renombrar $temp")
        // The cache changes only after a full write, so a failed save keeps the previous entry.
        cache[voiceprint.ruleId] = voiceprint
        true
    } catch (e: Exception) {
        Log.e(TAG, "No se pudo guardar la huella de ${voiceprint.ruleId}", e)
        false
    }

    @Synchronized
    fun load(ruleId: String): Voiceprint? {
        // A cached entry is returned even if its file has since gone.
        cache[ruleId]?.let { return it }
        val file = fileFor(ruleId)
        if (!file.exists()) return null
        return try {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                val version = input.readInt()
                if (version != VERSION) {
                    Log.w(TAG, "Huella de $ruleId en version $version, se descarta")
                    // Nothing is cached, so has() stays true for this id.
                    return null
                }
                val intraDistance = input.readFloat()
                val templateCount = input.readInt()
                val templates = ArrayList<List<FloatArray>>(templateCount)
                repeat(templateCount) {
                    val frames = input.readInt()
                    val dims = input.readInt()
                    val template = ArrayList<FloatArray>(frames)
                    repeat(frames) {
                        template.add(FloatArray(dims) { input.readFloat() })
                    }
                    templates.add(template)
                }
                Voiceprint(ruleId, templates, intraDistance).also { cache[ruleId] = it }
            }
        } catch (e: Exception) {
            // A truncated file ends here through EOFException.
            Log.e(TAG, "Huella de $ruleId ilegible", e)
            null
        }
    }

    @Synchronized
    fun delete(ruleId: String) {
        cache.remove(ruleId)
        runCatching { fileFor(ruleId).delete() }
    }

    @Synchronized
    fun has(ruleId: String): Boolean = cache.containsKey(ruleId) || fileFor(ruleId).exists()

    /** Los caracteres no seguros del id de la regla se sustituyen por '_' en el nombre del fichero. */
    private fun fileFor(ruleId: String): File =
        File(directory, ruleId.replace(UNSAFE, "_") + EXTENSION)

    private companion object {
        const val TAG = "VoiceprintStore"
        const val DIRECTORY = "voiceprints"
        const val EXTENSION = ".mfcc"
        const val VERSION = 1
        val UNSAFE = Regex("[^A-Za-z0-9_-]")
    }
}
