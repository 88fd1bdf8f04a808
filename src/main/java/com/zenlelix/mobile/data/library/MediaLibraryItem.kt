/*
 * One local audio entry: URI, metadata, folder and whether it counts as a download.
 */
package com.zenlelix.mobile.data.library

data class MediaLibraryItem(
    val id: String,
    val uri: String,
    val displayName: String,
    val mimeType: String?,
    val durationMs: Long,
    val sizeBytes: Long,
    val relativePath: String?,
    val folderLabel: String,
    val modifiedAtSeconds: Long,
    val isDownload: Boolean
)
