/*
 * Holds one immutable snapshot of the workspace screen: the task selection and chosen file, upload
 * and processing progress, the current job, its result artifacts with transfer and batch download
 * entries, pending focus, share, open and folder requests, and error or notice text.
 */
package com.zenlelix.mobile.ui.workspace

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.ui.home.ArtifactBatchDownloadUi
import com.zenlelix.mobile.ui.home.MidiPipelineItemUi
import com.zenlelix.mobile.ui.home.ResultArtifactUi

/**
 * Only saveDestinationNote lacks a default, so a fresh state starts Idle with zero upload
 * progress, empty lists and maps, and every nullable field null; as a data class, it is updated
 * through copy and compared field by field.
 */
data class WorkspaceUiState(
    val saveDestinationNote: String,
    val selection: HomeTaskSelection = HomeTaskSelection(),
    val selectedFile: SelectedFileUi? = null,
    val viewStatus: HomeViewStatus = HomeViewStatus.Idle,
    val uploadProgress: Int = 0,
    val processingItems: List<ProcessingItemUi> = emptyList(),
    val currentJob: JobDto? = null,
    val resultArtifacts: List<ResultArtifactUi> = emptyList(),
    val midiPipelineItems: List<MidiPipelineItemUi> = emptyList(),
    val artifactTransfers: Map<String, ArtifactTransferUi> = emptyMap(),
    val artifactBatchDownloads: Map<String, ArtifactBatchDownloadUi> = emptyMap(),
    val pendingFocusRequest: HomeFocusRequestUi? = null,
    val pendingShare: ArtifactShareIntentUi? = null,
    val pendingOpen: ArtifactOpenIntentUi? = null,
    val pendingOpenFolder: ArtifactOpenFolderIntentUi? = null,
    val jobActionInProgress: Boolean = false,
    val jobActionLabel: String? = null,
    val errorMessage: String? = null,
    val noticeMessage: String? = null
)
