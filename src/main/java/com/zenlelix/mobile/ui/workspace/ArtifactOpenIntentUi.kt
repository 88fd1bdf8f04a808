/*
 * Bundles a request id with a file's URI, MIME type and filename; equality compares all four.
 */
package com.zenlelix.mobile.ui.workspace

data class ArtifactOpenIntentUi(
    val requestId: String,
    val uri: String,
    val mimeType: String,
    val filename: String,
)
