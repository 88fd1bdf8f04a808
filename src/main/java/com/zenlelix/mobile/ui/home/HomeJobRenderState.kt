/*
 * Holds one poll's presentation result, where isTerminal stays false while either handoff flag is
 * set and both flags default to false.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import com.zenlelix.mobile.ui.workspace.ProcessingItemUi

data class HomeJobRenderState(
    val viewStatus: HomeViewStatus,
    val uploadProgress: Int,
    val processingItems: List<ProcessingItemUi>,
    val resultArtifacts: List<ResultArtifactUi>,
    val errorMessage: String?,
    val isTerminal: Boolean,
    val needsPipelineHandoff: Boolean = false,
    val needsMidiPipelineHandoff: Boolean = false
)
