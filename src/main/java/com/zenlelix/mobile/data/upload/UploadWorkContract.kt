/*
 * Defines the WorkManager contract for uploads. inputData flattens an imported file and task
 * selection into Data. On the worker side, importedFileFrom and selectionFrom rebuild them, using
 * fallbacks for missing or unknown values. Progress and success payloads share the progress key,
 * which stays within 2..35. contentHash and uniqueWorkName build a name from the file's bytes and
 * a normalized selection, so the same file with equivalent choices maps to one work name.
 */
package com.zenlelix.mobile.data.upload

import androidx.work.Data
import com.zenlelix.mobile.data.catalog.FeatureId
import com.zenlelix.mobile.data.catalog.HarmonyMode
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.catalog.ProMethodId
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskSelection
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UploadWorkContract {
    const val KEY_FILE_PATH = "file_path"
    const val KEY_DISPLAY_NAME = "display_name"
    const val KEY_SIZE_BYTES = "size_bytes"
    const val KEY_MIME_TYPE = "mime_type"
    const val KEY_DURATION_SECONDS = "duration_seconds"
    const val KEY_SOURCE = "source"
    const val KEY_FEATURE_ID = "feature_id"
    const val KEY_PRO_METHOD_ID = "pro_method_id"
    const val KEY_HARMONY_MODE = "harmony_mode"
    const val KEY_MIDI_SOURCE_MODE = "midi_source_mode"
    const val KEY_MIDI_STEMS = "midi_stems"
    const val KEY_JOB_ID = "job_id"
    const val KEY_PROGRESS = "progress"
    const val KEY_ERROR_MESSAGE = "error_message"

    private const val WORK_NAME_PREFIX = "upload:"
    /**
     * A 64 KiB read buffer for contentHash; its size affects only memory use and the number of
     * reads, not the digest.
     */
    private const val HASH_BUFFER_SIZE = 64 * 1024

    /**
     * A null duration is stored as NaN, which importedFileFrom turns back into null. Stems are
     * written normalized and comma-joined.
     */
    fun inputData(
        file: ImportedFile,
        selection: HomeTaskSelection,
    ): Data = Data.Builder()
        .put(KEY_FILE_PATH, file.cacheFile.absolutePath)
        .put(KEY_DISPLAY_NAME, file.displayName)
        .put(KEY_SIZE_BYTES, file.sizeBytes)
        .put(KEY_MIME_TYPE, file.mimeType)
        .put(KEY_DURATION_SECONDS, file.durationSeconds ?: Double.NaN)
        .put(KEY_SOURCE, file.source.name)
        .put(KEY_FEATURE_ID, selection.featureId.value)
        .put(KEY_PRO_METHOD_ID, selection.proMethodId.value)
        .put(KEY_HARMONY_MODE, selection.harmonyMode.value)
        .put(KEY_MIDI_SOURCE_MODE, selection.midiSourceMode.value)
        .put(KEY_MIDI_STEMS, normalizedStemValues(selection).joinToString(","))
        .build()

    /**
     * Returns null when the path or display name is missing or blank. A missing size reads as 0,
     * and an unknown source name falls back to LocalFile.
     */
    fun importedFileFrom(data: Data): ImportedFile? {
        val path = data.getString(KEY_FILE_PATH)?.takeIf { it.isNotBlank() } ?: return null
        val displayName = data.getString(KEY_DISPLAY_NAME)?.takeIf { it.isNotBlank() } ?: return null
        val source = enumValueOrNull<FileImportSource>(data.getString(KEY_SOURCE))
            ?: FileImportSource.LocalFile
        return ImportedFile(
            cacheFile = File(path),
            displayName = displayName,
            sizeBytes = data.getLong(KEY_SIZE_BYTES, 0L),
            mimeType = data.getString(KEY_MIME_TYPE),
            durationSeconds = data.getDouble(KEY_DURATION_SECONDS, Double.NaN).takeUnless { it.isNaN() },
            source = source,
        )
    }

    /**
     * Missing or unknown values fall back to fixed defaults instead of failing. Unrecognized stem
     * entries are dropped, and an empty stem list becomes Vocals alone.
     */
    fun selectionFrom(data: Data): HomeTaskSelection = HomeTaskSelection(
        featureId = findByValue(data.getString(KEY_FEATURE_ID), FeatureId.Vocal, FeatureId::value),
        proMethodId = findByValue(data.getString(KEY_PRO_METHOD_ID), ProMethodId.Overlap, ProMethodId::value),
        harmonyMode = findByValue(data.getString(KEY_HARMONY_MODE), HarmonyMode.Split, HarmonyMode::value),
        midiSourceMode = findByValue(data.getString(KEY_MIDI_SOURCE_MODE), MidiSourceMode.CompleteSong, MidiSourceMode::value),
        midiStems = data.getString(KEY_MIDI_STEMS)
            ?.split(',')
            ?.mapNotNull { value -> findByValueOrNull(value, MidiStem::value) }
            ?.ifEmpty { null }
            ?: listOf(MidiStem.Vocals),
    )

    /**
     * Clamps to 2..35, so 50 becomes 35 and 0 becomes 2, ending on the same 35 that successData
     * reports.
     */
    fun outputProgress(progress: Int): Data = Data.Builder()
        .put(KEY_PROGRESS, progress.coerceIn(2, 35))
        .build()

    fun successData(jobId: String): Data = Data.Builder()
        .put(KEY_JOB_ID, jobId)
        .put(KEY_PROGRESS, 35)
        .build()

    fun failureData(message: String): Data = Data.Builder()
        .put(KEY_ERROR_MESSAGE, message)
        .build()

    /**
     * Scales by 0.35 and truncates before clamping: 50 gives 17, 100 gives 35, 0 gives 2, and 200
     * gives 35.
     */
    fun mapRawProgress(rawProgress: Int): Int = (rawProgress * 0.35).toInt().coerceIn(2, 35)

    /**
     * Streams the file on the IO dispatcher in 64 KiB chunks, so it is never held whole in memory,
     * and returns 64 lowercase hex characters.
     */
    suspend fun contentHash(file: File): String = withContext(Dispatchers.IO) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(HASH_BUFFER_SIZE)
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream; with a non-empty buffer, 0 is not expected.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().hex()
    }

    /**
     * Builds upload:<content hash>:<SHA-256 of the selection key>. Identical bytes with an
     * equivalent selection give the same name, and any changed option gives a different one.
     */
    fun uniqueWorkName(
        contentHash: String,
        selection: HomeTaskSelection,
    ): String = WORK_NAME_PREFIX + contentHash + ":" + sha256(selectionKey(selection).toByteArray())

    /**
     * Fields are joined with | because the stem field already uses commas.
     */
    private fun selectionKey(selection: HomeTaskSelection): String = listOf(
        selection.featureId.value,
        selection.proMethodId.value,
        selection.harmonyMode.value,
        selection.midiSourceMode.value,
        normalizedStemValues(selection).joinToString(","),
    ).joinToString("|")

    /**
     * Dedupes the stems, then reorders them by HomeTaskCatalog.midiStems so that selection order
     * cannot change the key. For example, [B, A, B] with catalog order A, B gives [A, B], or [A]
     * under SingleStem. Stems missing from the catalog are dropped, and an empty result becomes
     * Vocals.
     */
    private fun normalizedStemValues(selection: HomeTaskSelection): List<String> {
        val selectedStems = selection.midiStems
            .distinct()
            .ifEmpty { listOf(MidiStem.Vocals) }
        val orderedStems = HomeTaskCatalog.midiStems
            .filter { stem -> stem in selectedStems }
            .ifEmpty { listOf(MidiStem.Vocals) }
        return if (selection.midiSourceMode == MidiSourceMode.SingleStem) {
            listOf(orderedStems.first())
        } else {
            orderedStems
        }.map { it.value }
    }

    /**
     * enumValueOf throws for unknown names; runCatching turns that into null.
     */
    private inline fun <reified T> enumValueOrNull(value: String?): T? where T : Enum<T> = runCatching {
        value?.let { enumValueOf<T>(it) }
    }.getOrNull()

    /**
     * Matches on each constant's value string, not on its enum name.
     */
    private inline fun <reified T> findByValue(
        value: String?,
        fallback: T,
        crossinline valueOf: (T) -> String,
    ): T where T : Enum<T> = enumValues<T>().firstOrNull { valueOf(it) == value } ?: fallback

    private inline fun <reified T> findByValueOrNull(
        value: String?,
        crossinline valueOf: (T) -> String,
    ): T? where T : Enum<T> = enumValues<T>().firstOrNull { valueOf(it) == value }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    /**
     * Writes two lowercase hex digits per byte; Formatter treats negative bytes as unsigned, so -1
     * gives ff.
     */
    private fun ByteArray.hex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte)
    }
}
