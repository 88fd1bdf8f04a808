/*
 * Holds optional request metadata for kotlinx.serialization, mapping snake_case keys onto
 * camelCase properties.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input missing any key. Stem and purpose use
 * their property names as keys.
 */
@Serializable
data class RequestMetaDto(
    @SerialName("profile_id") val profileId: String? = null,
    val stem: String? = null,
    val purpose: String? = null,
    @SerialName("pipeline_stage") val pipelineStage: String? = null,
    @SerialName("midi_target_stems") val midiTargetStems: List<String>? = null,
    @SerialName("speaker_count") val speakerCount: Int? = null,
    @SerialName("harmony_mode") val harmonyMode: String? = null,
    @SerialName("source_job_id") val sourceJobId: String? = null,
)
