/*
 * Wraps only a request id, so two values are equal exactly when their ids match.
 */
package com.zenlelix.mobile.ui.workspace

data class ArtifactOpenFolderIntentUi(
    val requestId: String,
)
