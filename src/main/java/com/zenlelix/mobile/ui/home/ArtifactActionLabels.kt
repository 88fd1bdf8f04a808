/*
 * Holds the three display labels for an artifact's download, share and open actions.
 */
package com.zenlelix.mobile.ui.home

internal data class ArtifactActionLabels(
    val download: String,
    val share: String,
    val open: String,
)
