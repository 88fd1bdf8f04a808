/*
 * Error body whose message falls back to its default when the JSON omits that field.
 */
package com.zenlelix.mobile.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDto(
    val message: String = "",
)
