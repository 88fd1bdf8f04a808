/*
 * Holds a cached copy of an imported file with the metadata that validation and upload read.
 */
package com.zenlelix.mobile.data.upload

import java.io.File

data class ImportedFile(
    val cacheFile: File,
    val displayName: String,
    val sizeBytes: Long,
    val mimeType: String?,
    val durationSeconds: Double?,
    val source: FileImportSource,
)
