package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A job as returned by the backend. Everything except id, operation and status
 * has a default, so a missing key doesn't break decoding. */
@Serializable
data class JobDto(
    val id: String,
    val operation: String,
    val status: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
    @SerialName("owner_id") val ownerId: String? = null,
    @SerialName("input_filename") val inputFilename: String = "",
    @SerialName("input_size_bytes") val inputSizeBytes: Long? = null,
    @SerialName("input_duration_seconds") val inputDurationSeconds: Double? = null,
    @SerialName("input_media_kind") val inputMediaKind: String? = null,
    @SerialName("input_file_type") val inputFileType: String? = null,
    val request: RequestMetaDto = RequestMetaDto(),
    val artifacts: List<ArtifactDto> = emptyList(),
    val error: ErrorDto? = null,
)
