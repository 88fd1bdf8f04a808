package com.zenlelix.mobile.data.artifact

/**
 * What the one player shows: the loaded artifact, if any, with its position and messages. The
 * defaults describe an idle player on the built-in route.
 */
data class ArtifactPlaybackState(
    val activeArtifactId: String? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val errorMessage: String? = null,
    val noticeMessage: String? = null,
    val routeLabel: String = ArtifactPlaybackPresentation.DEFAULT_ROUTE_LABEL,
)
