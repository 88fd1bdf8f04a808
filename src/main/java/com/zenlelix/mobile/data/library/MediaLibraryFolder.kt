/*
 * One folder row: optional path, display label and its item count.
 */
package com.zenlelix.mobile.data.library

data class MediaLibraryFolder(
    val path: String?,
    val label: String,
    val count: Int
)
