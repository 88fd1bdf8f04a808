/*
 * One combined snapshot: view status, overall progress, processing items, result artifacts, an
 * optional error and a terminal flag.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import com.zenlelix.mobile.ui.workspace.ProcessingItemUi

data class MidiPipelineAggregate(
    val viewStatus: HomeViewStatus,
    val overallProgress: Int,
    val processingItems: List<ProcessingItemUi>,
    val resultArtifacts: List<ResultArtifactUi>,
    val errorMessage: String?,
    val isTerminal: Boolean,
)
