/*
 * Request body pairing a stem with an artifact name, which is serialized under the key
 * artifact_name.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MidiCreateRequestDto(
    @SerialName("artifact_name") val artifactName: String,
    val stem: String,
)
