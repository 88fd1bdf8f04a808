/*
 * Describes one artifact button: its label, whether it is enabled, and its click handler.
 */
package com.zenlelix.mobile.ui.home

internal data class ArtifactButtonSpec(
    val label: String,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
