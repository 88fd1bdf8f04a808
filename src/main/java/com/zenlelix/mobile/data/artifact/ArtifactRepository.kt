/*
 * Downloads a result file over HTTP and saves it, and later renames or deletes the saved copy. On
 * API 29 and above, a download goes into the shared Downloads collection through MediaStore, under
 * a fixed subfolder. Below that level it goes into the app's external files Downloads subfolder
 * and is exposed through FileProvider. rename and delete choose the same branch from the API level
 * plus the saved file's inPublicDownloads flag, so entries saved privately are handled as plain
 * files even on newer devices. Every public method runs its blocking work on Dispatchers.IO, both
 * write paths report progress through copyWithProgress, and each success returns a
 * DownloadedArtifact carrying the URI, final name and a readable path.
 */
package com.zenlelix.mobile.data.artifact

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import com.zenlelix.mobile.data.net.ApiErrorMapper
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ArtifactRepository(
    context: Context,
    private val apiBaseUrl: String,
    private val httpClient: OkHttpClient,
) {
    /**
     * Holds the application context, so the repository never retains the caller's Activity or
     * Service.
     */
    private val appContext = context.applicationContext
    /**
     * Computed once at construction from the API level, the same test that download uses to pick
     * the MediaStore or private-file branch.
     */
    val saveDestinationNote: String = ArtifactFileContract.saveDestinationNote(
        isPublicDownloads = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
        downloadsDirectoryName = Environment.DIRECTORY_DOWNLOADS,
    )

    suspend fun download(
        artifact: ArtifactDownloadSpec,
        onProgress: (Int) -> Unit = {},
    ): DownloadedArtifact = withContext(Dispatchers.IO) {
        // artifact.url may be relative; absoluteUrl resolves it against apiBaseUrl.
        val request = Request.Builder()
            .url(ArtifactFileContract.absoluteUrl(apiBaseUrl, artifact.url))
            .get()
            .build()
        // use closes the response and its body on every exit, including the throws inside the
        // block.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiErrorMapper.parse(response.code, null)
            val body = response.body ?: throw java.io.IOException("结果文件为空。")
            // The server-supplied name is passed through safeFilename before it becomes a display
            // name or a file name.
            val filename = ArtifactFileContract.safeFilename(artifact.filename)
            val mimeType = ArtifactFileContract.mimeType(filename, response.header("Content-Type"))
            // contentLength is -1 when the size is unknown; in that case copyWithProgress reports
            // only 0 and then 100.
            body.byteStream().use { input ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    writeToMediaStore(filename, mimeType, input, body.contentLength(), onProgress)
                } else {
                    writeToExternalFiles(filename, mimeType, input, body.contentLength(), onProgress)
                }
            }
        }
    }

    /**
     * The new full name is built by renamedFilename from the current filename and the requested
     * basename; the stored entry's type is carried over unchanged.
     */
    suspend fun rename(
        savedFile: SavedArtifactFile,
        requestedBasename: String,
    ): DownloadedArtifact = withContext(Dispatchers.IO) {
        val requestedFilename = ArtifactFileContract.renamedFilename(
            currentFilename = savedFile.filename,
            requestedBasename = requestedBasename,
        )
        // Entries flagged as outside public Downloads take the file branch even on API 29 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && savedFile.inPublicDownloads) {
            renameInMediaStore(savedFile, requestedFilename)
        } else {
            renameInExternalFiles(savedFile, requestedFilename)
        }
    }

    /**
     * A file that is already gone yields AlreadyMissing instead of an error.
     */
    suspend fun delete(savedFile: SavedArtifactFile): ArtifactDeleteResult =
        withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && savedFile.inPublicDownloads) {
                deleteFromMediaStore(savedFile)
            } else {
                deleteFromExternalFiles(savedFile)
            }
        }

    private fun writeToMediaStore(
        filename: String,
        mimeType: String,
        input: InputStream,
        totalBytes: Long,
        onProgress: (Int) -> Unit,
    ): DownloadedArtifact {
        val resolver = appContext.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, filename)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(
                MediaStore.Downloads.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/气泡音",
            )
            // IS_PENDING = 1 keeps the new entry hidden from other apps until the flag is cleared
            // after the copy.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // insert returns null when the row cannot be created, and that is turned into an
        // IOException.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw java.io.IOException("无法创建下载文件。")
        try {
            // A null stream throws inside the try, so the catch below still removes the inserted
            // row.
            resolver.openOutputStream(uri)?.use { output ->
                input.copyWithProgress(output, totalBytes, onProgress)
            } ?: throw java.io.IOException("无法写入下载文件。")
            val completed = ContentValues().apply {
                put(MediaStore.Downloads.IS_PENDING, 0)
            }
            // Clearing IS_PENDING publishes the entry; the returned row count is not checked.
            resolver.update(uri, completed, null, null)
            // The stored name can differ from the requested one, so it is read back; the requested
            // name is the fallback.
            val savedName = queryDisplayName(uri) ?: filename
            return DownloadedArtifact(
                uri = uri,
                filename = savedName,
                mimeType = mimeType,
                displayPath = ArtifactFileContract.publicSavedDisplayPath(
                    downloadsDirectoryName = Environment.DIRECTORY_DOWNLOADS,
                    filename = savedName,
                ),
                inPublicDownloads = true,
            )
        } catch (exception: Exception) {
            // Remove the half-written pending entry
            resolver.delete(uri, null, null)
            // The original exception is rethrown after cleanup, and failures in update or
            // queryDisplayName also reach this cleanup.
            throw exception
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun renameInMediaStore(
        savedFile: SavedArtifactFile,
        requestedFilename: String,
    ): DownloadedArtifact {
        // The saved URI must be a content URI, and a missing row is reported as
        // FileNotFoundException before any update.
        val sourceUri = contentUri(savedFile)
        val currentName = queryDisplayName(sourceUri)
            ?: throw FileNotFoundException("下载文件已不存在。")
        // When the name is unchanged, no update is issued, but the name is still re-read below.
        if (requestedFilename != currentName) {
            // Checked only against names in the app's subfolder, so a rename never takes a name
            // already used there.
            val finalFilename = ArtifactFileContract.deduplicatedFilename(
                filename = requestedFilename,
                existingNames = mediaStoreDownloadNames(),
            )
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, finalFilename)
            }
            val updated = appContext.contentResolver.update(sourceUri, values, null, null)
            // update returns the number of changed rows; zero means nothing was renamed.
            if (updated <= 0) throw java.io.IOException("无法修改下载文件名称。")
        }
        val savedName = queryDisplayName(sourceUri)
            ?: throw FileNotFoundException("下载文件已不存在。")
        return DownloadedArtifact(
            uri = sourceUri,
            filename = savedName,
            mimeType = savedFile.mimeType,
            displayPath = ArtifactFileContract.publicSavedDisplayPath(
                downloadsDirectoryName = Environment.DIRECTORY_DOWNLOADS,
                filename = savedName,
            ),
            inPublicDownloads = true,
        )
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun mediaStoreDownloadNames(): Set<String> {
        val names = mutableSetOf<String>()
        val downloadRoot = "${Environment.DIRECTORY_DOWNLOADS}/气泡音"
        appContext.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.RELATIVE_PATH,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            val nameColumn = cursor.getColumnIndexOrThrow(
                MediaStore.Downloads.DISPLAY_NAME
            )
            val pathColumn = cursor.getColumnIndexOrThrow(
                MediaStore.Downloads.RELATIVE_PATH
            )
            while (cursor.moveToNext()) {
                // The trailing slash is trimmed, so a stored path with or without a final '/'
                // compares equal to downloadRoot.
                val relativePath = cursor.getString(pathColumn)?.trimEnd('/')
                if (relativePath == downloadRoot) names.add(cursor.getString(nameColumn))
            }
        }
        return names
    }

    @Suppress("DEPRECATION")
    internal fun renameInExternalFiles(
        savedFile: SavedArtifactFile,
        requestedFilename: String,
    ): DownloadedArtifact {
        // privateArtifactFile throws before any file access if the stored name would leave the
        // artifact directory.
        val source = privateArtifactFile(savedFile.filename)
        if (!source.isFile) throw FileNotFoundException("下载文件已不存在。")
        // An unchanged name skips renameTo; otherwise uniqueFile chooses a free name by adding "
        // (n)".
        val destination = if (requestedFilename == source.name) {
            source
        } else {
            uniqueFile(source.parentFile ?: privateArtifactDirectory(), requestedFilename)
        }
        // File.renameTo reports failure by returning false, not by throwing.
        if (destination != source && !source.renameTo(destination)) {
            throw java.io.IOException("无法修改下载文件名称。")
        }
        // getUriForFile throws IllegalArgumentException if the file is not under a path configured
        // for this authority.
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            destination,
        )
        return DownloadedArtifact(
            uri = uri,
            filename = destination.name,
            mimeType = savedFile.mimeType,
            displayPath = ArtifactFileContract.privateSavedDisplayPath(
                absolutePath = destination.absolutePath,
                externalStorageRoot = Environment.getExternalStorageDirectory()?.absolutePath,
            ),
            inPublicDownloads = false,
        )
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun deleteFromMediaStore(savedFile: SavedArtifactFile): ArtifactDeleteResult {
        val uri = contentUri(savedFile)
        // A row that is already gone before deletion counts as AlreadyMissing.
        if (queryDisplayName(uri) == null) return ArtifactDeleteResult.AlreadyMissing
        val deleted = appContext.contentResolver.delete(uri, null, null)
        if (deleted <= 0) {
            // When nothing was deleted, the row is checked again: if it vanished meanwhile the
            // result is AlreadyMissing, otherwise it is a real failure.
            if (queryDisplayName(uri) == null) return ArtifactDeleteResult.AlreadyMissing
            throw java.io.IOException("无法删除下载文件。")
        }
        return ArtifactDeleteResult.Deleted
    }

    @Suppress("DEPRECATION")
    internal fun deleteFromExternalFiles(savedFile: SavedArtifactFile): ArtifactDeleteResult {
        val file = privateArtifactFile(savedFile.filename)
        // A missing file is AlreadyMissing; a failed delete on an existing file throws.
        if (!file.exists()) return ArtifactDeleteResult.AlreadyMissing
        if (!file.delete()) throw java.io.IOException("无法删除下载文件。")
        return ArtifactDeleteResult.Deleted
    }

    private fun contentUri(savedFile: SavedArtifactFile): Uri {
        val uri = Uri.parse(savedFile.uri)
        if (uri.scheme != "content") throw java.io.IOException("下载文件地址无效。")
        return uri
    }

    /**
     * Returns null when the query yields no cursor, no row, or a null or blank name; callers use
     * that null as "entry no longer exists".
     */
    private fun queryDisplayName(uri: Uri): String? = appContext
        .contentResolver
        .query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            cursor.getString(0)?.takeIf { it.isNotBlank() }
        }

    @Suppress("DEPRECATION")
    private fun writeToExternalFiles(
        filename: String,
        mimeType: String,
        input: InputStream,
        totalBytes: Long,
        onProgress: (Int) -> Unit,
    ): DownloadedArtifact {
        val directory = privateArtifactDirectory()
        // The exists check comes first because mkdirs returns false for a directory that is
        // already there.
        if (!directory.exists() && !directory.mkdirs()) {
            throw java.io.IOException("无法创建下载目录。")
        }
        // The free name is chosen before writing, so an earlier download with the same name is
        // never overwritten.
        val target = uniqueFile(directory, filename)
        try {
            // A failure while opening or copying deletes the partial target before rethrowing.
            FileOutputStream(target).use { output ->
                input.copyWithProgress(output, totalBytes, onProgress)
            }
        } catch (exception: Exception) {
            // Remove the half-written file
            target.delete()
            throw exception
        }
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            target,
        )
        return DownloadedArtifact(
            uri = uri,
            filename = target.name,
            mimeType = mimeType,
            displayPath = ArtifactFileContract.privateSavedDisplayPath(
                absolutePath = target.absolutePath,
                externalStorageRoot = Environment.getExternalStorageDirectory()?.absolutePath,
            ),
            inPublicDownloads = false,
        )
    }

    @Suppress("DEPRECATION")
    private fun privateArtifactDirectory(): File = File(
        appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        "气泡音",
    )

    // Rejects names that would resolve outside the artifact directory
    private fun privateArtifactFile(filename: String): File {
        // Both sides are canonicalized, so ".." segments and symlinks are resolved before
        // comparing. For example, "../x.mp3" and "sub/x.mp3" both throw, because the resolved
        // parent is not the artifact directory itself.
        val directory = privateArtifactDirectory().canonicalFile
        val file = File(directory, filename).canonicalFile
        if (file.parentFile != directory) throw java.io.IOException("下载文件地址无效。")
        return file
    }

    private fun uniqueFile(directory: File, filename: String): File {
        // Only a dot after the first character marks an extension, so ".hidden" becomes ".hidden
        // (1)" while "clip.mp3" becomes "clip (1).mp3", then "clip (2).mp3".
        val dotIndex = filename.lastIndexOf('.')
        val base = if (dotIndex > 0) filename.substring(0, dotIndex) else filename
        val ext = if (dotIndex > 0) filename.substring(dotIndex) else ""
        var candidate = File(directory, filename)
        var index = 1
        while (candidate.exists()) {
            candidate = File(directory, "$base ($index)$ext")
            index += 1
        }
        return candidate
    }

    private fun InputStream.copyWithProgress(
        output: OutputStream,
        totalBytes: Long,
        onProgress: (Int) -> Unit,
    ) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var read: Int
        var copied = 0L
        // Starting at -1 makes sure the first emitProgress(0) always reaches the callback; later
        // equal values are dropped.
        var lastProgress = -1
        fun emitProgress(value: Int) {
            val clampedValue = value.coerceIn(0, 100)
            if (clampedValue != lastProgress) {
                lastProgress = clampedValue
                onProgress(clampedValue)
            }
        }

        emitProgress(0)
        while (read(buffer).also { read = it } >= 0) {
            output.write(buffer, 0, read)
            copied += read
            // The multiply is done in Long to avoid Int overflow, for example copied = 500 and
            // totalBytes = 2000 gives 25. The clamp caps the value at 100 if the body is longer
            // than declared.
            if (totalBytes > 0) emitProgress((copied * 100 / totalBytes).toInt())
        }
        output.flush()
        // 100 is always emitted at the end, even when the size was unknown or the body was shorter
        // than declared.
        emitProgress(100)
    }
}
