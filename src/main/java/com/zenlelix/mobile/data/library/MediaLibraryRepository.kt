/*
 * Queries MediaStore for audio files on the IO dispatcher and turns each row with a supported name
 * into a MediaLibraryItem. The permission to request depends on the API level, and loadAudio
 * checks it before querying. A SecurityException during the query becomes
 * MediaLibraryPermissionException, and any other RuntimeException is wrapped in
 * MediaLibraryQueryException. The cursor helpers turn a missing column (index -1) or an SQL NULL
 * into null, so the optional fields fall back to defaults. RELATIVE_PATH exists only on Android Q
 * and later; it drives both the folder label and the download flag.
 */
package com.zenlelix.mobile.data.library

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class MediaLibraryRepository(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Returns READ_MEDIA_AUDIO on API 33 and later and READ_EXTERNAL_STORAGE below that;
     * hasAudioPermission checks this same value, so the check matches what callers request.
     */
    val requiredAudioPermission: String
        get() =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_AUDIO
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }

    fun hasAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, requiredAudioPermission) == PackageManager.PERMISSION_GRANTED

    suspend fun loadAudio(): List<MediaLibraryItem> =
        withContext(Dispatchers.IO) {
            // Runs before the try block, so this exception reaches the caller as-is instead of
            // being wrapped below.
            if (!hasAudioPermission()) {
                throw MediaLibraryPermissionException()
            }

            // Each item's uri and id are built by appending the row id to this collection URI.
            val collection: Uri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                } else {
                    @Suppress("DEPRECATION")
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
            val projection = buildList {
                add(MediaStore.Audio.Media._ID)
                add(MediaStore.Audio.Media.DISPLAY_NAME)
                add(MediaStore.Audio.Media.MIME_TYPE)
                add(MediaStore.Audio.Media.DURATION)
                add(MediaStore.Audio.Media.SIZE)
                add(MediaStore.Audio.Media.DATE_MODIFIED)
                // The column is not requested on older APIs; relativePathColumn is then -1 and
                // every relativePath comes out null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    add(MediaStore.Audio.Media.RELATIVE_PATH)
                }
            }.toTypedArray()
            // Newest modification first; rows with the same time are ordered by display name,
            // ignoring case.
            val sortOrder = "${MediaStore.Audio.Media.DATE_MODIFIED} DESC, ${MediaStore.Audio.Media.DISPLAY_NAME} COLLATE NOCASE ASC"
            val items = mutableListOf<MediaLibraryItem>()

            try {
                // A null cursor skips the block and the list stays empty. use closes the cursor
                // even when an exception escapes.
                appContext.contentResolver.query(collection, projection, null, null, sortOrder)?.use { cursor ->
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                    val displayNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                    val mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)
                    val durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
                    val sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
                    val dateModifiedColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)
                    val relativePathColumn =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH)
                        } else {
                            -1
                        }

                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idColumn)
                        // A null or blank name becomes "" before the support check.
                        val displayName = cursor.stringOrNull(displayNameColumn)?.takeIf { it.isNotBlank() }.orEmpty()

                        // Rows are filtered by display name alone, not by MIME type.
                        if (!MediaLibraryPresentation.isSupportedAudioInput(displayName)) {
                            continue
                        }

                        val relativePath = cursor.stringOrNull(relativePathColumn)?.trim()?.takeIf(String::isNotBlank)
                        // Negative or null duration and size become 0. Example folder label:
                        // "Music/Podcasts/" is trimmed to "Music/Podcasts", giving "Podcasts"; a
                        // null path gives "".
                        items +=
                            MediaLibraryItem(
                                uri = ContentUris.withAppendedId(collection, id).toString(),
                                id = ContentUris.withAppendedId(collection, id).toString(),
                                displayName = displayName,
                                mimeType = cursor.stringOrNull(mimeTypeColumn),
                                durationMs = cursor.longOrNull(durationColumn)?.coerceAtLeast(0) ?: 0,
                                sizeBytes = cursor.longOrNull(sizeColumn)?.coerceAtLeast(0) ?: 0,
                                relativePath = relativePath,
                                folderLabel = relativePath?.trimEnd('/')?.substringAfterLast('/').orEmpty(),
                                modifiedAtSeconds = cursor.longOrNull(dateModifiedColumn) ?: 0,
                                isDownload = isDownloadDirectory(relativePath),
                            )
                    }
                }
            } catch (error: SecurityException) {
                // Must come before the RuntimeException handler, because SecurityException is a
                // subclass and would otherwise be wrapped as a query error.
                throw MediaLibraryPermissionException()
            } catch (error: RuntimeException) {
                throw MediaLibraryQueryException(error)
            }

            items
        }

    /**
     * The index < 0 check covers columns that getColumnIndex did not find.
     */
    private fun Cursor.stringOrNull(index: Int): String? =
        if (index < 0 || isNull(index)) {
            null
        } else {
            getString(index)
        }

    private fun Cursor.longOrNull(index: Int): Long? =
        if (index < 0 || isNull(index)) {
            null
        } else {
            getLong(index)
        }

    /**
     * Looks only at the first path segment. "Download/Telegram/" gives "download" and returns
     * true; "Music/Download/" gives "music" and returns false; a null path returns false.
     */
    private fun isDownloadDirectory(relativePath: String?): Boolean {
        val top = relativePath?.trim()?.substringBefore('/')?.lowercase(Locale.ROOT) ?: return false
        return top == "download" || top == "downloads"
    }
}
