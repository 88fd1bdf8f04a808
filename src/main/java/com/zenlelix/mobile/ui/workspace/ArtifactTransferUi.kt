/*
 * Holds a transfer's label and state; progress may be null, and the error flag and saved file
 * default to unset.
 */
package com.zenlelix.mobile.ui.workspace

data class ArtifactTransferUi(
    val label: String,
    val progress: Int?,
    val isRunning: Boolean,
    val isError: Boolean = false,
    val savedFile: ArtifactSavedFileUi? = null,
)
