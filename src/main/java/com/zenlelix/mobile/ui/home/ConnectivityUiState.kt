/*
 * Immutable state for the connectivity screen: build flavor, API endpoint, cookie storage details,
 * load status, presets, jobs and error text.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.api.dto.OperationPresetDto

data class ConnectivityUiState(
    val flavor: String,
    val apiBaseUrl: String,
    val cookieStorageLabel: String,
    val cookieStorageWarning: String?,
    val isLoading: Boolean = false,
    val isConnected: Boolean? = null,
    val presets: List<OperationPresetDto> = emptyList(),
    val jobs: List<JobDto> = emptyList(),
    val lastCheckedAt: String? = null,
    val errorMessage: String? = null,
)
