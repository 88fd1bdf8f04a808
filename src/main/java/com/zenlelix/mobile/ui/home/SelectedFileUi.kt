/*
 * Pairs an ImportedFile with a display name and a meta text string in one immutable value.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.upload.ImportedFile

data class SelectedFileUi(
    val importedFile: ImportedFile,
    val displayName: String,
    val metaText: String,
)
