/*
 * Holds the presets and recent jobs that loadSnapshot fetches together.
 */
package com.zenlelix.mobile.data.repo

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.api.dto.OperationPresetDto

data class ConnectivitySnapshot(
    val presets: List<OperationPresetDto>,
    val jobs: List<JobDto>,
)
