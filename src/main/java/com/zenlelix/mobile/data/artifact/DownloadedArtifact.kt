package com.zenlelix.mobile.data.artifact

import android.net.Uri

/**
 * A result saved on the device: uri opens or shares it, displayPath tells the user where it lies.
 */
data class DownloadedArtifact(
    val uri: Uri,
    val filename: String,
    val mimeType: String,
    val displayPath: String,
    val inPublicDownloads: Boolean,
)
