/*
 * Records a saved file's URI, MIME type, filename, display path and whether it is in public
 * downloads.
 */
package com.zenlelix.mobile.ui.workspace

data class ArtifactSavedFileUi(
    val uri: String,
    val mimeType: String,
    val filename: String,
    val displayPath: String,
    val inPublicDownloads: Boolean,
)
