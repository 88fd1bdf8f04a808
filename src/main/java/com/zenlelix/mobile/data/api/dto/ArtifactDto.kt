/*
 * Describes a downloadable artifact; only filename is required, and absent snake_case keys default
 * to an empty label, zero size and a null URL.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArtifactDto(
    val filename: String,
    @SerialName("display_label") val displayLabel: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("download_url") val downloadUrl: String? = null,
)
