/*
 * Serializable preset record using snake_case keys; every field except preset_id has a default, so
 * JSON that lacks those keys still decodes.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OperationPresetDto(
    @SerialName("preset_id") val presetId: String,
    val label: String = "",
    val operation: String = "",
    val description: String = "",
    @SerialName("default_single_stem") val defaultSingleStem: String? = null,
    val stems: List<String> = emptyList(),
)
