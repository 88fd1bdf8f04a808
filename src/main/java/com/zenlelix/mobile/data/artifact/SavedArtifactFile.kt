package com.zenlelix.mobile.data.artifact

/**
 * A saved result as the screen keeps it, for rename and delete; inPublicDownloads tells whether
 * uri is a MediaStore entry or a file in the app's own folder.
 */
data class SavedArtifactFile(
    val uri: String,
    val filename: String,
    val mimeType: String,
    val inPublicDownloads: Boolean,
)
