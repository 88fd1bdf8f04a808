package com.zenlelix.mobile.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenlelix.mobile.data.catalog.ProductJobPolicy
import com.zenlelix.mobile.ui.workspace.CreatedJobPanel
import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import com.zenlelix.mobile.ui.workspace.RebuildTaskButton
import com.zenlelix.mobile.ui.workspace.ResultsPanel
import com.zenlelix.mobile.ui.workspace.SelectedFileRow
import com.zenlelix.mobile.ui.workspace.StatusMessages
import com.zenlelix.mobile.ui.workspace.isSelectionLocked

internal class HomeStepPanel(
    private val state: HomeUiState,
    private val onMusicSelectorOpen: () -> Unit,
    private val responsiveLayout: HomeResponsiveLayout,
    private val processingRequester: BringIntoViewRequester,
    private val onStartUpload: () -> Unit,
    private val onCancelJob: () -> Unit,
    private val onResetWorkspace: () -> Unit,
    private val resultsRequester: BringIntoViewRequester,
    private val onArtifactPlaybackToggle: (ResultArtifactUi) -> Unit,
    private val onArtifactPlaybackSeek: (String, Long) -> Unit,
    private val onArtifactDownload: (ResultArtifactUi) -> Unit,
    private val onArtifactBatchDownload: (String, List<ResultArtifactUi>, Boolean) -> Unit,
    private val onArtifactShare: (ResultArtifactUi) -> Unit,
    private val onArtifactOpen: (ResultArtifactUi) -> Unit,
    private val onArtifactRename: (ResultArtifactUi, String) -> Unit,
    private val onArtifactDelete: (ResultArtifactUi) -> Unit,
    private val onOpenSavedFolder: () -> Unit,
    private val onReprocessJob: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // The selector prompt shows only when there is neither a selected file nor a job.
        AnimatedVisibility(
            visible = state.selectedFile == null && state.currentJob == null,
        ) {
            MusicSelectorPrompt(
                state = state,
                onMusicSelectorOpen = onMusicSelectorOpen,
            )
        }
        // A null presentation means no file row at all.
        HomeSourceFilePresentation.from(
            state.selectedFile,
            state.currentJob,
            state.taskConfig.label,
        )?.let { ui ->
            SelectedFileRow(
                file = ui,
                canDelete = !isSelectionLocked(state.viewStatus) &&
                    state.viewStatus != HomeViewStatus.Importing,
                responsiveLayout = responsiveLayout,
                onMusicSelectorOpen = onMusicSelectorOpen,
            )
        }

        StatusMessages(state = state)
        AnimatedVisibility(
            visible = state.viewStatus == HomeViewStatus.Uploading ||
                state.viewStatus == HomeViewStatus.Queued ||
                state.viewStatus == HomeViewStatus.Running ||
                state.viewStatus == HomeViewStatus.Error && state.currentJob != null ||
                state.viewStatus == HomeViewStatus.Importing,
        ) {
            ProcessingStatusCard(
                processingRequester = processingRequester,
                state = state,
            )
        }
        // Everything before Done shows the action buttons; Done swaps them for the results and
        // rebuild sections below.
        AnimatedVisibility(visible = state.viewStatus != HomeViewStatus.Done) {
            JobActionButtons(
                state = state,
                onStartUpload = onStartUpload,
                responsiveLayout = responsiveLayout,
                onCancelJob = onCancelJob,
                onResetWorkspace = onResetWorkspace,
            )
        }
        // Plain `if` rather than AnimatedVisibility, so the job panel appears and disappears
        // without a transition; it needs both a non-Done status and a job.
        if (state.viewStatus != HomeViewStatus.Done) {
            state.currentJob?.let { job ->
                CreatedJobPanel(state = state, jobMode = ProductJobPolicy.operationLabel(job))
            }
        }

        AnimatedVisibility(visible = state.viewStatus == HomeViewStatus.Done) {
            // The Box carries resultsRequester so the results section can be brought into view.
            Box(modifier = Modifier.bringIntoViewRequester(resultsRequester)) {
                val job = state.currentJob
                // With no current job the results are keyed to "workspace", and there is no
                // batch-download state because that map is looked up by job id.
                ResultsPanel(
                    ownerId = job?.id ?: "workspace",
                    artifacts = state.resultArtifacts,
                    artifactTransfers = state.artifactTransfers,
                    artifactBatchDownload = job?.id?.let { state.artifactBatchDownloads[it] },
                    playbackState = state.playbackState,
                    saveNotice = state.saveDestinationNote,
                    responsiveLayout = responsiveLayout,
                    onArtifactPlaybackToggle = onArtifactPlaybackToggle,
                    onArtifactPlaybackSeek = onArtifactPlaybackSeek,
                    onArtifactDownload = onArtifactDownload,
                    onArtifactBatchDownload = { ownerId, artifacts ->
                        onArtifactBatchDownload(ownerId, artifacts, false)
                    },
                    onArtifactShare = onArtifactShare,
                    onArtifactOpen = onArtifactOpen,
                    onArtifactRename = onArtifactRename,
                    onArtifactDelete = onArtifactDelete,
                    onOpenSavedFolder = onOpenSavedFolder,
                )
            }
        }
        AnimatedVisibility(visible = state.viewStatus == HomeViewStatus.Done) {
            RebuildTaskButton(
                state = state,
                onReprocessJob = onReprocessJob,
            )
        }
    }
}
