/*
 * Copies a file picked or shared by the user, addressed by a content Uri, into an "uploads" folder
 * under the app cache, and describes the copy as an ImportedFile. importUri runs on the IO
 * dispatcher. It reads the name, size and MIME type from the resolver, probes the media duration,
 * then copies the bytes into a fresh temp file. Permission and I/O errors become
 * FileImportException with a user-facing message. The caller owns the returned cache file and can
 * remove it with deleteQuietly.
 */
package com.zenlelix.mobile.data.upload

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileImportRepository(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver
    private val uploadCacheDir = File(appContext.cacheDir, "uploads")

    suspend fun importUri(
        uri: Uri,
        source: FileImportSource,
    ): ImportedFile = withContext(Dispatchers.IO) {
        try {
            val metadata = contentResolver.readMetadata(uri)
            // Falls back to the Uri's last path segment, then to a fixed placeholder name.
            val originalName = metadata.displayName ?: uri.fallbackName()
            val durationSeconds = appContext.readDurationSeconds(uri)
            uploadCacheDir.mkdirs()
            // The temp name is unique on each call, so two imports with the same display name
            // never overwrite each other. The suffix keeps the original extension.
            val cacheFile = File.createTempFile("upload-", originalName.cacheSuffix(), uploadCacheDir)
            // A failed copy deletes its partial temp file before the error is mapped below.
            val copiedBytes = runCatching { contentResolver.copyToCache(uri, cacheFile) }
                .onFailure { cacheFile.delete() }
                .getOrThrow()
            // Zero copied bytes means the stream was empty, so the import is rejected and its temp
            // file removed.
            if (copiedBytes <= 0L) {
                cacheFile.delete()
                throw FileImportException("无法读取文件内容，请换一个文件后重试。")
            }
            ImportedFile(
                cacheFile = cacheFile,
                displayName = originalName,
                sizeBytes = metadata.sizeBytes?.takeIf { it > 0L } ?: copiedBytes,
                mimeType = metadata.mimeType,
                durationSeconds = durationSeconds,
                source = source,
            )
        } catch (error: FileImportException) {
            throw error
        } catch (error: SecurityException) {
            throw FileImportException("没有读取该文件的权限，请重新选择或从聊天 App 分享到气泡音。")
        } catch (error: IOException) {
            throw FileImportException("文件读取失败，请换一个文件后重试。")
        }
    }

    fun deleteQuietly(file: ImportedFile?) {
        // A null file is a no-op, and delete errors are swallowed.
        runCatching { file?.cacheFile?.delete() }
    }
}

private data class UriMetadata(
    val displayName: String?,
    val sizeBytes: Long?,
    val mimeType: String?,
)

private fun ContentResolver.readMetadata(uri: Uri): UriMetadata {
    var displayName: String? = null
    var sizeBytes: Long? = null
    query(uri, null, null, null, null)?.use { cursor ->
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (cursor.moveToFirst()) {
            // A missing column (index -1) or a null cell leaves the field null.
            displayName = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                cursor.getString(nameIndex)
            } else {
                null
            }
            sizeBytes = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                cursor.getLong(sizeIndex)
            } else {
                null
            }
        }
    }
    return UriMetadata(
        displayName = displayName?.takeIf { it.isNotBlank() },
        sizeBytes = sizeBytes,
        mimeType = getType(uri),
    )
}

private fun Uri.fallbackName(): String = lastPathSegment
    ?.substringAfterLast('/')
    ?.takeIf { it.isNotBlank() }
    ?: "已选择文件"

private fun String.cacheSuffix(): String {
    // Takes the text after the last dot and keeps only letters and digits. For example,
    // "Voice.M4A" gives ".m4a", while a name with no dot gives ".bin".
    val extension = substringAfterLast('.', "")
        .lowercase()
        .filter { it.isLetterOrDigit() }
    return if (extension.isBlank()) ".bin" else ".$extension"
}

/**
 * Returns the byte count from copyTo. A null input stream is reported as FileImportException.
 */
private fun ContentResolver.copyToCache(uri: Uri, cacheFile: File): Long = openInputStream(uri)?.use { input ->
    FileOutputStream(cacheFile).use { output -> input.copyTo(output) }
} ?: throw FileImportException("无法打开所选文件，请换一个文件后重试。")

private fun Context.readDurationSeconds(uri: Uri): Double? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(this, uri)
        // The duration is stored in milliseconds. For example, "90500" becomes 90.5 seconds, while
        // missing, non-numeric or zero values give null.
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
            ?.div(1_000.0)
    } catch (_: RuntimeException) {
        // Files that are not media make the retriever throw, and here they simply have no
        // duration, so the import still goes ahead.
        null
    } finally {
        // Errors from release are ignored so they cannot replace the computed result.
        runCatching { retriever.release() }
    }
}
