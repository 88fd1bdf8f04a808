/*
 * Request body naming an artifact and a harmony mode, serialized as artifact_name and
 * harmony_mode; constructing it without a mode uses split.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HarmonyCreateRequestDto(
    @SerialName("artifact_name") val artifactName: String,
    @SerialName("harmony_mode") val harmonyMode: String = "split",
)
