package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * speaker_count defaults to 2; whether the default is sent depends on the Json encodeDefaults setting.
 */
@Serializable
data class OverlappingVoicesCreateRequestDto(
    @SerialName("artifact_name")
    val artifactName: String,
    @SerialName("speaker_count")
    val speakerCount: Int = 2,
)
