/*
 * Holds one processing row's id, label, integer progress and status text.
 */
package com.zenlelix.mobile.ui.workspace

data class ProcessingItemUi(
    val id: String,
    val label: String,
    val progress: Int,
    val statusText: String,
)
