/*
 * Identifies one playable artifact: id decides reuse, and url is resolved against the API base.
 */
package com.zenlelix.mobile.data.artifact

internal data class ArtifactPlaybackSpec(
    val id: String,
    val url: String,
)
