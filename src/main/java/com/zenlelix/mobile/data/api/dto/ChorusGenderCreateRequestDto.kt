/*
 * Request body holding one artifact name, serialized under the JSON key artifact_name.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChorusGenderCreateRequestDto(
    @SerialName("artifact_name") val artifactName: String,
)
