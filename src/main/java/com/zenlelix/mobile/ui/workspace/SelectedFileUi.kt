/*
 * Pairs an imported file with its display name and metadata text.
 */
package com.zenlelix.mobile.ui.workspace

import com.zenlelix.mobile.data.upload.ImportedFile

data class SelectedFileUi(
    val importedFile: ImportedFile,
    val displayName: String,
    val metaText: String,
)
