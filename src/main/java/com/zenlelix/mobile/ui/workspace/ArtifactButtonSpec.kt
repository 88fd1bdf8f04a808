/*
 * Holds one button's label, enabled and destructive flags and click callback; destructive defaults
 * to false.
 */
package com.zenlelix.mobile.ui.workspace

data class ArtifactButtonSpec(
    val label: String,
    val enabled: Boolean,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
