/*
 * Routes each workspace UI action through a thin controller into HomeRuntime extensions that
 * rewrite _uiState with copy-based updates. The main path imports and validates a file, enqueues
 * upload work and follows its states. It then persists the created job's id and hands the fetched
 * job to handleJobUpdate, polling when that returns false; start() reloads a persisted job the
 * same way. Most entry points that begin new work first stop polling, MIDI work and artifact
 * interactions. Share, open and open-folder requests wait in state as pending items until consumed
 * or reported as failed.
 */
package com.zenlelix.mobile.ui.workspace

import android.net.Uri
import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.FeatureId
import com.zenlelix.mobile.data.catalog.HarmonyMode
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.catalog.ProMethodId
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.data.net.ApiErrorMapper
import com.zenlelix.mobile.data.net.ApiException
import com.zenlelix.mobile.data.upload.FileImportSource
import com.zenlelix.mobile.data.upload.HomeUploadValidator
import com.zenlelix.mobile.data.upload.UploadWorkState
import com.zenlelix.mobile.ui.home.ArtifactBatchDownloadPresentation
import com.zenlelix.mobile.ui.home.HomeJobPresentation
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.ResultArtifactUi
import com.zenlelix.mobile.ui.home.refreshConnectivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; each method delegates one action to the matching HomeRuntime
 * extension, so behavior changes belong in those functions.
 */
internal class WorkspaceController(private val runtime: HomeRuntime) {
    /**
     * Begins a background attempt to reload the job whose id was persisted earlier.
     */
    fun start() = runtime.restoreCurrentJob()

    fun selectType(type: HomeTaskType) = runtime.selectType(type)

    fun selectFeature(featureId: FeatureId) = runtime.selectFeature(featureId)

    fun selectProMethod(methodId: ProMethodId) = runtime.selectProMethod(methodId)

    fun selectHarmonyMode(mode: HarmonyMode) = runtime.selectHarmonyMode(mode)

    fun selectMidiSourceMode(mode: MidiSourceMode) = runtime.selectMidiSourceMode(mode)

    fun toggleMidiStem(stem: MidiStem) = runtime.toggleMidiStem(stem)

    fun importFile(uri: Uri, source: FileImportSource) = runtime.importFile(uri, source)

    fun explainChatImport() = runtime.explainChatImport()

    fun startUpload() = runtime.startUpload()

    fun consumeNotice() = runtime.consumeNotice()

    fun consumePendingFocusRequest(requestId: String) = runtime.consumePendingFocusRequest(requestId)

    fun toggleArtifactPlayback(artifact: ResultArtifactUi) = runtime.toggleArtifactPlayback(artifact)

    fun seekArtifactPlayback(artifactId: String, positionMs: Long) =
        runtime.seekArtifactPlayback(artifactId, positionMs)

    fun downloadArtifact(artifact: ResultArtifactUi) = runtime.downloadArtifact(artifact)

    fun downloadAllArtifacts(ownerId: String, artifacts: List<ResultArtifactUi>, fromHistory: Boolean) =
        runtime.downloadAllArtifacts(ownerId, artifacts, fromHistory)

    fun shareArtifact(artifact: ResultArtifactUi) = runtime.shareArtifact(artifact)

    fun openArtifact(artifact: ResultArtifactUi) = runtime.openArtifact(artifact)

    fun renameArtifact(artifact: ResultArtifactUi, requestedBasename: String) =
        runtime.renameArtifact(artifact, requestedBasename)

    fun deleteArtifact(artifact: ResultArtifactUi) = runtime.deleteArtifact(artifact)

    fun consumePendingShare() = runtime.consumePendingShare()

    fun reportShareLaunchFailure() = runtime.reportShareLaunchFailure()

    fun consumePendingOpen() = runtime.consumePendingOpen()

    fun reportOpenLaunchFailure() = runtime.reportOpenLaunchFailure()

    fun openSavedFolder() = runtime.openSavedFolder()

    fun consumePendingOpenFolder() = runtime.consumePendingOpenFolder()

    fun reportOpenFolderLaunchFailure() = runtime.reportOpenFolderLaunchFailure()

    fun cancelCurrentJob() = runtime.cancelCurrentJob()

    fun reprocessCurrentJob() = runtime.reprocessCurrentJob()

    fun resetWorkspace() = runtime.resetWorkspace()
}

/**
 * Restores the persisted job only into an empty workspace; a failed fetch forgets the stored id so
 * later starts do not retry it.
 */
internal fun HomeRuntime.restoreCurrentJob() {
    viewModelScope.launch {
        // first() takes the currently stored value; a null id means there is nothing to restore.
        val persistedJobId = currentJobStore.currentJobId.first() ?: return@launch
        // Checked after the suspending read, so a job or file that appeared meanwhile wins over
        // the restore.
        if (_uiState.value.currentJob != null || _uiState.value.selectedFile != null) return@launch

        runCatching { connectivityRepository.getJob(persistedJobId) }
            .onSuccess { job ->
                restoreJobIntoWorkspace(job, allowTerminalMidiAutoSubmit = true)
                // Connectivity is refreshed only after a successful fetch.
                refreshConnectivity()
            }
            .onFailure {
                clearPersistedCurrentJobId()
            }
    }
}

/**
 * Replaces whatever the workspace shows with the given job, then either lets handleJobUpdate
 * settle it or polls for it.
 */
internal fun HomeRuntime.restoreJobIntoWorkspace(job: JobDto, allowTerminalMidiAutoSubmit: Boolean) {
    // Earlier activity is stopped first because the state written next describes a different job.
    stopPolling()
    stopUploadObservation()
    stopMidiPipeline(true)
    stopArtifactInteractions()

    val restoredSelection = HomeTaskCatalog.selectionForJob(job)
    // When restoredMinimumProgress yields null the bar starts at 35, the same value the upload
    // success path passes to handleJobUpdate.
    val restoredProgress = restoredMinimumProgress(job) ?: 35
    // The selected file is cleared since a restored job has no local file; errors, notices and
    // job-action flags are reset too.
    _uiState.update {
        it.copy(
            selection = restoredSelection,
            selectedFile = null,
            uploadProgress = restoredProgress,
            processingItems = processingItemsFor(restoredSelection),
            jobActionInProgress = false,
            jobActionLabel = null,
            errorMessage = null,
            noticeMessage = null,
        )
    }
    // A false result from handleJobUpdate leads to polling by the job's id; true leaves polling
    // off.
    if (!handleJobUpdate(job, restoredProgress, allowTerminalMidiAutoSubmit)) {
        startPolling(job.id)
    }
}

/**
 * Swaps in the catalog's selection for the type; like the other selectors it goes through
 * updateSelection and is ignored while selection is locked.
 */
internal fun HomeRuntime.selectType(type: HomeTaskType) {
    updateSelection(HomeTaskCatalog.selectionForType(type))
}

internal fun HomeRuntime.selectFeature(featureId: FeatureId) {
    updateSelection(_uiState.value.selection.copy(featureId = featureId))
}

internal fun HomeRuntime.selectProMethod(methodId: ProMethodId) {
    updateSelection(_uiState.value.selection.copy(proMethodId = methodId))
}

internal fun HomeRuntime.selectHarmonyMode(mode: HarmonyMode) {
    updateSelection(_uiState.value.selection.copy(harmonyMode = mode))
}

/**
 * An empty stem list is read as Vocals; SingleStem keeps only the first stem, so [A, B] becomes
 * [A], while any other mode keeps the whole list.
 */
internal fun HomeRuntime.selectMidiSourceMode(mode: MidiSourceMode) {
    val current = _uiState.value.selection
    val nextStems = current.midiStems.ifEmpty { listOf(MidiStem.Vocals) }
    updateSelection(
        current.copy(
            midiSourceMode = mode,
            midiStems = if (mode == MidiSourceMode.SingleStem) listOf(nextStems.first()) else nextStems,
        )
    )
}

/**
 * Changes the stem list without ever leaving it empty.
 */
internal fun HomeRuntime.toggleMidiStem(stem: MidiStem) {
    val current = _uiState.value.selection
    // In SingleStem mode a tap replaces the list with that one stem.
    val nextStems = if (current.midiSourceMode == MidiSourceMode.SingleStem) {
        listOf(stem)
    } else {
        // A stored empty list counts as [Vocals], so toggling Vocals there yields [Vocals] again.
        val source = current.midiStems.ifEmpty { listOf(MidiStem.Vocals) }
        if (stem in source) {
            // Removing the only stem would empty the list, so the source is kept: toggling A on
            // [A] leaves [A], while on [A, B] it gives [B].
            source.filterNot { it == stem }.ifEmpty { source }
        } else {
            // New stems are appended at the end, keeping the earlier order.
            source + stem
        }
    }
    updateSelection(current.copy(midiStems = nextStems))
}

/**
 * Increments the counter before building the id, so each request gets a new id; for example,
 * counter 2 and target ActionArea yield ActionArea-3. consumePendingFocusRequest matches on this
 * id.
 */
internal fun HomeRuntime.nextFocusRequest(target: HomeFocusTarget): HomeFocusRequestUi {
    focusRequestSequence += 1L
    return HomeFocusRequestUi(
        requestId = "${target.name}-$focusRequestSequence",
        target = target,
    )
}

/**
 * Returns null when HomeFocusPresentation gives no target for the transition, and only then leaves
 * the sequence counter unchanged.
 */
internal fun HomeRuntime.focusRequestForTransition(
    previous: HomeViewStatus,
    next: HomeViewStatus,
): HomeFocusRequestUi? = HomeFocusPresentation.targetForTransition(previous, next)
    ?.let { nextFocusRequest(it) }

/**
 * Applies a new selection, dropping the current job and its results but keeping the imported file,
 * which is checked again against the new selection.
 */
internal fun HomeRuntime.updateSelection(nextSelection: HomeTaskSelection) {
    val current = _uiState.value
    // A locked view status makes every selection change a silent no-op.
    if (current.viewStatus.isWorkspaceSelectionLocked()) return

    stopPolling()
    stopMidiPipeline(true)
    // Clearing the persisted id means a later start will not restore the job being discarded here.
    clearPersistedCurrentJobId()
    stopArtifactInteractions()
    val selectedFile = current.selectedFile?.importedFile
    // Validation runs only if a file is present; its message, or null, becomes the error text.
    val nextValidation = selectedFile?.let { HomeUploadValidator.validate(it, nextSelection) }
    // The file UI is rebuilt for the new selection; status is Ready only with a file that passes
    // validation, else Idle.
    _uiState.update {
        it.copy(
            selection = nextSelection,
            selectedFile = selectedFile?.toSelectedFileUi(nextSelection),
            viewStatus = if (selectedFile == null || nextValidation != null) HomeViewStatus.Idle else HomeViewStatus.Ready,
            uploadProgress = 0,
            processingItems = processingItemsFor(nextSelection),
            currentJob = null,
            resultArtifacts = emptyList(),
            midiPipelineItems = emptyList(),
            errorMessage = nextValidation,
            jobActionInProgress = false,
            jobActionLabel = null,
        )
    }
}

/**
 * Ignored while uploading; otherwise polling, MIDI work and artifact interactions stop
 * synchronously before the import coroutine starts.
 */
internal fun HomeRuntime.importFile(uri: Uri, source: FileImportSource) {
    if (_uiState.value.viewStatus == HomeViewStatus.Uploading) return
    stopPolling()
    stopMidiPipeline(true)
    clearPersistedCurrentJobId()
    stopArtifactInteractions()
    viewModelScope.launch {
        // Captured before the import so the old file is deleted only once a new one has been
        // imported.
        val previousFile = _uiState.value.selectedFile?.importedFile
        // Switches to Importing and clears job output at once, hiding the music selector while the
        // import runs.
        _uiState.update {
            it.copy(
                viewStatus = HomeViewStatus.Importing,
                uploadProgress = 0,
                processingItems = processingItemsFor(it.selection),
                currentJob = null,
                resultArtifacts = emptyList(),
                midiPipelineItems = emptyList(),
                jobActionInProgress = false,
                jobActionLabel = null,
                errorMessage = null,
                noticeMessage = null,
                musicSelector = it.musicSelector.copy(isVisible = false),
            )
        }
        runCatching {
            fileImportRepository.importUri(uri, source)
        }.onSuccess { importedFile ->
            fileImportRepository.deleteQuietly(previousFile)
            // Selection is read after the import finishes, so a change made during the import is
            // what the file is validated against.
            val currentSelection = _uiState.value.selection
            val validation = HomeUploadValidator.validate(importedFile, currentSelection)
            // Focus moves to the action area only when the file is valid, which is also when
            // status becomes Ready.
            val focusRequest = if (validation == null) nextFocusRequest(HomeFocusTarget.ActionArea) else null
            _uiState.update {
                it.copy(
                    selectedFile = importedFile.toSelectedFileUi(currentSelection),
                    viewStatus = if (validation == null) HomeViewStatus.Ready else HomeViewStatus.Idle,
                    pendingFocusRequest = focusRequest,
                    errorMessage = validation,
                )
            }
        }.onFailure { error ->
            _uiState.update {
                // On failure selectedFile is not touched, so the previous file stays selected with
                // status Idle and the error's message or a fixed fallback.
                it.copy(
                    viewStatus = HomeViewStatus.Idle,
                    errorMessage = error.message ?: "文件导入失败，请稍后重试。",
                )
            }
        }
    }
}

/**
 * Shows a fixed instructional notice and clears any error; the rest of the state is untouched.
 */
internal fun HomeRuntime.explainChatImport() {
    _uiState.update {
        it.copy(
            errorMessage = null,
            noticeMessage = "请在聊天 App 中选择音频或视频文件，使用系统分享发送到气泡音。",
        )
    }
}

/**
 * Starts an upload of the selected file, but not while already uploading, queued or running.
 */
internal fun HomeRuntime.startUpload() {
    val current = _uiState.value
    if (
        current.viewStatus == HomeViewStatus.Uploading ||
        current.viewStatus == HomeViewStatus.Queued ||
        current.viewStatus == HomeViewStatus.Running
    ) return
    val file = current.selectedFile?.importedFile
    // Without a file only an error message is set; the view status stays as it was.
    if (file == null) {
        _uiState.update {
            it.copy(errorMessage = "请先导入文件")
        }
        return
    }
    // Checked again here, since the selection may have changed since import; failure sets Idle
    // with the message.
    val validation = HomeUploadValidator.validate(file, current.selection)
    if (validation != null) {
        _uiState.update {
            it.copy(
                viewStatus = HomeViewStatus.Idle,
                errorMessage = validation,
            )
        }
        return
    }
    // The start is tracked only after both checks pass.
    track("workspace_upload_start", "feature_label" to current.taskConfig.label)

    stopPolling()
    stopUploadObservation()
    stopMidiPipeline(true)
    stopArtifactInteractions()
    // Captured once so every later state for this upload is reported against the selection it
    // started with, even if the state's selection changes.
    val selection = current.selection
    val focusRequest = nextFocusRequest(HomeFocusTarget.Processing)
    // Progress starts at 2, the lower bound the Enqueued and failure branches also clamp to, and
    // focus moves to the processing area.
    _uiState.update {
        it.copy(
            viewStatus = HomeViewStatus.Uploading,
            uploadProgress = 2,
            processingItems = processingItemsFor(selection, 2, "等待上传"),
            currentJob = null,
            resultArtifacts = emptyList(),
            midiPipelineItems = emptyList(),
            pendingFocusRequest = focusRequest,
            jobActionInProgress = false,
            jobActionLabel = null,
            errorMessage = null,
            noticeMessage = null,
        )
    }
    // The coroutine is kept in uploadObservationJob while it enqueues the work and follows its
    // states.
    uploadObservationJob = viewModelScope.launch {
        // If enqueueing throws, the failure is tracked with its error bucket and the view goes to
        // Error with plain processing items; no states are collected.
        val handle = try {
            uploadWorkRepository.enqueue(file, selection)
        } catch (error: Exception) {
            track(
                "workspace_upload_result",
                "feature_label" to HomeTaskCatalog.config(selection).label,
                "result" to "failure",
                "error_bucket" to error.analyticsErrorBucket(),
            )
            _uiState.update {
                it.copy(
                    viewStatus = HomeViewStatus.Error,
                    errorMessage = error.message ?: "提交失败，请稍后重试。",
                    processingItems = processingItemsFor(selection),
                    resultArtifacts = emptyList(),
                    midiPipelineItems = emptyList(),
                )
            }
            return@launch
        }
        // Each work state is passed to handleUploadWorkState with the captured selection.
        handle.states.collect { workState ->
            if (handleUploadWorkState(workState, selection)) return@collect
        }
    }
}

/**
 * Maps one upload work state into the UI state; returns true for Succeeded, Failed and Cancelled
 * and false for Enqueued and Running.
 */
internal suspend fun HomeRuntime.handleUploadWorkState(
    workState: UploadWorkState,
    selection: HomeTaskSelection,
): Boolean {
    when (workState) {
        // Progress is held within 2 to 35 while queued: 0 becomes 2, 50 becomes 35 and 20 stays
        // 20.
        UploadWorkState.Enqueued -> {
            _uiState.update {
                it.copy(
                    viewStatus = HomeViewStatus.Uploading,
                    uploadProgress = it.uploadProgress.coerceAtLeast(2).coerceAtMost(35),
                    processingItems = processingItemsFor(
                        selection,
                        it.uploadProgress.coerceAtLeast(2).coerceAtMost(35),
                        "等待上传",
                    ),
                )
            }
            return false
        }

        is UploadWorkState.Running -> {
            // Running takes the worker's progress as is, with no clamping.
            _uiState.update {
                it.copy(
                    viewStatus = HomeViewStatus.Uploading,
                    uploadProgress = workState.progress,
                    processingItems = processingItemsFor(selection, workState.progress, "上传中"),
                )
            }
            return false
        }

        is UploadWorkState.Succeeded -> {
            track(
                "workspace_upload_result",
                "feature_label" to HomeTaskCatalog.config(selection).label,
                "result" to "success",
            )
            // The job id is persisted before the fetch, so it is kept even if the fetch fails and
            // a later start can try to restore it.
            persistCurrentJobId(workState.jobId)
            // A fetched job goes to handleJobUpdate with 35 as starting progress, and a false
            // result starts polling.
            runCatching { connectivityRepository.getJob(workState.jobId) }
                .onSuccess { dto ->
                    if (!handleJobUpdate(dto, 35)) {
                        startPolling(dto.id)
                    }
                    refreshConnectivity()
                }
                .onFailure { error ->
                    // A stopped observation writes nothing.
                    if (error is CancellationException) throw error
                    // Any other fetch error leaves the job submitted but shows Error, with
                    // progress at least 35 and the error's message or a fixed fallback.
                    _uiState.update {
                        it.copy(
                            viewStatus = HomeViewStatus.Error,
                            uploadProgress = it.uploadProgress.coerceAtLeast(35),
                            processingItems = processingItemsFor(
                                selection,
                                it.uploadProgress.coerceAtLeast(35),
                                "状态刷新失败",
                            ),
                            resultArtifacts = emptyList(),
                            midiPipelineItems = emptyList(),
                            errorMessage = error.message ?: "任务已提交，但状态刷新失败，请稍后刷新。",
                        )
                    }
                }
            // True is returned even when the fetch failed, as the upload itself is over.
            return true
        }

        is UploadWorkState.Failed -> {
            // Worker failures carry no exception here, so the bucket is always unknown and the
            // message comes from the state.
            track(
                "workspace_upload_result",
                "feature_label" to HomeTaskCatalog.config(selection).label,
                "result" to "failure",
                "error_bucket" to "unknown",
            )
            _uiState.update {
                it.copy(
                    viewStatus = HomeViewStatus.Error,
                    errorMessage = workState.message,
                    processingItems = processingItemsFor(
                        selection,
                        it.uploadProgress.coerceAtLeast(2).coerceAtMost(35),
                        "上传失败",
                    ),
                    resultArtifacts = emptyList(),
                    midiPipelineItems = emptyList(),
                )
            }
            return true
        }

        // A cancelled upload is shown as Error with a fixed message, keeping the clamped progress
        // on the items.
        UploadWorkState.Cancelled -> {
            track(
                "workspace_upload_result",
                "feature_label" to HomeTaskCatalog.config(selection).label,
                "result" to "canceled",
            )
            _uiState.update {
                it.copy(
                    viewStatus = HomeViewStatus.Error,
                    errorMessage = "上传已取消。",
                    processingItems = processingItemsFor(
                        selection,
                        it.uploadProgress.coerceAtLeast(2).coerceAtMost(35),
                        "已取消",
                    ),
                    resultArtifacts = emptyList(),
                    midiPipelineItems = emptyList(),
                )
            }
            return true
        }
    }
}
/**
 * Clears only the notice; any error message is left alone.
 */
internal fun HomeRuntime.consumeNotice() {
    _uiState.update { it.copy(noticeMessage = null) }
}

/**
 * Clears the pending focus request only if its id matches, so an acknowledgement for an older
 * request leaves a newer one in place.
 */
internal fun HomeRuntime.consumePendingFocusRequest(requestId: String) {
    _uiState.update {
        if (it.pendingFocusRequest?.requestId != requestId) return@update it
        it.copy(pendingFocusRequest = null)
    }
}

/**
 * MIDI artifacts are not played: the attempt is tracked as blocked and a notice explains how to
 * use the file instead.
 */
internal fun HomeRuntime.toggleArtifactPlayback(artifact: ResultArtifactUi) {
    if (artifact.isMidi) {
        track(
            "artifact_playback_toggle",
            "artifact_kind" to "midi",
            "action" to "play",
            "result" to "blocked",
        )
        _uiState.update {
            it.copy(
                errorMessage = null,
                noticeMessage = "MIDI 文件可下载或分享后导入编曲软件继续编辑。",
            )
        }
        return
    }

    val playbackState = _uiState.value.playbackState
    // The action name only feeds analytics: pause when this artifact is the active one and
    // playing, otherwise play; the actual toggle is left to artifactPlaybackController.
    val action = if (
        playbackState.activeArtifactId == artifact.id &&
        playbackState.isPlaying
    ) {
        "pause"
    } else {
        "play"
    }
    // Audio toggles are always tracked as success, before the controller is called.
    track(
        "artifact_playback_toggle",
        "artifact_kind" to "audio",
        "action" to action,
        "result" to "success",
    )
    artifactPlaybackController.toggle(artifact.toPlaybackSpec())
}

internal fun HomeRuntime.seekArtifactPlayback(artifactId: String, positionMs: Long) {
    artifactPlaybackController.seekTo(artifactId, positionMs)
}

/**
 * Saves one artifact through startArtifactTransfer with false, where shareArtifact passes true.
 */
internal fun HomeRuntime.downloadArtifact(artifact: ResultArtifactUi) {
    startArtifactTransfer(artifact, false)
}

/**
 * Downloads a list of artifacts one after another as a batch keyed by ownerId, publishing progress
 * counts through updateArtifactBatchDownload.
 */
internal fun HomeRuntime.downloadAllArtifacts(
    ownerId: String,
    artifacts: List<ResultArtifactUi>,
    fromHistory: Boolean,
) {
    val activeBatch = artifactBatchDownloadJobs[ownerId]
    // Only one active batch per owner; a repeat call while it runs does nothing.
    if (activeBatch != null && activeBatch.isActive) return

    // Using the current transfer state, the plan splits the artifacts into downloadable ones, ones
    // still pending and a count already saved.
    val plan = ArtifactBatchDownloadPresentation.plan(artifacts, _uiState.value.artifactTransfers)
    val actionName = if (fromHistory) "task_history_batch_download" else "artifact_batch_download"
    // With nothing downloadable the batch ends at once as finished(0, 0, 0); its message is shown
    // as the error and the result is tracked as failure.
    if (plan.downloadable.isEmpty()) {
        val finished = ArtifactBatchDownloadPresentation.finished(0, 0, 0)
        updateArtifactBatchDownload(ownerId, finished)
        _uiState.update {
            it.copy(
            errorMessage = finished.message,
            )
        }
        track(actionName, "result" to "failure")
        return
    }

    // If every downloadable artifact is already saved, the batch reports all saved without
    // launching any work.
    if (plan.pending.isEmpty()) {
        updateArtifactBatchDownload(ownerId, ArtifactBatchDownloadPresentation.allSaved(plan.downloadable.size))
        _uiState.update { it.copy(errorMessage = null) }
        track(actionName, "result" to "success")
        return
    }

    artifactBatchDownloadJobs[ownerId] = viewModelScope.launch {
        // Counts start from the already saved ones. For example, with 5 downloadable, 2 saved and
        // 3 pending, where 2 save and 1 fails, the batch ends at 4 saved and 1 failed.
        var batchSaved = plan.alreadySaved
        var batchFailed = 0
        // The batch coroutine's own Job, used to mark each artifact as owned by this batch.
        val parentJob = currentCoroutineContext()[Job]
        updateArtifactBatchDownload(
            ownerId,
            ArtifactBatchDownloadPresentation.running(plan.downloadable.size, batchSaved, batchFailed),
        )
        // Artifacts are handled in list order, and the running counts are published after each
        // one.
        plan.pending.forEach { artifact ->
            // Register the batch job as the artifact's transfer while it is being saved
            if (parentJob != null) {
                artifactTransferJobs[artifact.id] = parentJob
            }
            // The third argument is the analytics event name, chosen by whether the batch came
            // from history.
            val oneSaved = runArtifactTransfer(
                artifact,
                false,
                if (fromHistory) "task_history_export_download" else "artifact_export_download",
                false,
            )
            if (oneSaved) {
                batchSaved += 1
            } else {
                batchFailed += 1
            }
            // Another transfer may have replaced this entry while runArtifactTransfer ran; the
            // identity check removes it only while it still points at this batch, so a newer
            // transfer's registration survives.
            if (artifactTransferJobs[artifact.id] === parentJob) {
                artifactTransferJobs.remove(artifact.id)
            }
            updateArtifactBatchDownload(
                ownerId,
                ArtifactBatchDownloadPresentation.running(plan.downloadable.size, batchSaved, batchFailed),
            )
        }
        val finished = ArtifactBatchDownloadPresentation.finished(plan.downloadable.size, batchSaved, batchFailed)
        updateArtifactBatchDownload(ownerId, finished)
        // No failures is success, no saves at all is failure and anything else is partial; the
        // example above ends as partial.
        val batchResult = when {
            batchFailed == 0 -> "success"
            batchSaved == 0 -> "failure"
            else -> "partial"
        }
        track(actionName, "result" to batchResult)
        _uiState.update {
            // Any saved artifact clears the error; only when none was saved does the finished
            // message become the error.
            if (batchSaved > 0) {
                it.copy(
                    errorMessage = null,
                )
            } else {
                it.copy(
                    errorMessage = finished.message,
                )
            }
        }
        // Removing the entry lets the next call for this owner start a new batch; the isActive
        // check at entry also covers a batch that ended without reaching here.
        artifactBatchDownloadJobs.remove(ownerId)
    }
}

/**
 * An artifact with a saved file is shared straight away and tracked as success; otherwise it is
 * first transferred with the share flag set.
 */
internal fun HomeRuntime.shareArtifact(artifact: ResultArtifactUi) {
    val cachedFile = _uiState.value.artifactTransfers[artifact.id]?.savedFile
    if (cachedFile != null) {
        track(
            exportEventId(true),
            "artifact_kind" to artifact.analyticsKind(),
            "result" to "success",
        )
        queueShareIntent(artifact, cachedFile)
        return
    }

    startArtifactTransfer(artifact, true)
}

/**
 * Opening needs a saved file; without one only an error asking to download first is set.
 */
internal fun HomeRuntime.openArtifact(artifact: ResultArtifactUi) {
    val cachedFile = _uiState.value.artifactTransfers[artifact.id]?.savedFile
    if (cachedFile == null) {
        _uiState.update { it.copy(errorMessage = "请先下载结果文件。") }
        return
    }
    // The request id joins the artifact id with the current time, so repeated opens of the same
    // file get distinct ids.
    _uiState.update {
        it.copy(
            pendingOpen = ArtifactOpenIntentUi(
                requestId = "${artifact.id}-${System.currentTimeMillis()}",
                uri = cachedFile.uri,
                mimeType = cachedFile.mimeType,
                filename = cachedFile.filename,
            ),
            errorMessage = null,
        )
    }
}

/**
 * Pending share, open and open-folder items are cleared by their consume functions; the failure
 * reports only set a fixed error and leave the pending fields as they are.
 */
internal fun HomeRuntime.consumePendingShare() {
    _uiState.update { it.copy(pendingShare = null) }
}

internal fun HomeRuntime.reportShareLaunchFailure() {
    _uiState.update { it.copy(errorMessage = "没有找到可分享结果文件的应用。") }
}

internal fun HomeRuntime.consumePendingOpen() {
    _uiState.update { it.copy(pendingOpen = null) }
}

internal fun HomeRuntime.reportOpenLaunchFailure() {
    _uiState.update { it.copy(errorMessage = "没有找到可打开该文件的应用。") }
}

/**
 * The folder request id is a fixed prefix plus the current time, so each tap yields a new request.
 */
internal fun HomeRuntime.openSavedFolder() {
    _uiState.update {
        it.copy(
            pendingOpenFolder = ArtifactOpenFolderIntentUi(
                requestId = "downloads-${System.currentTimeMillis()}",
            ),
            errorMessage = null,
        )
    }
}

internal fun HomeRuntime.consumePendingOpenFolder() {
    _uiState.update { it.copy(pendingOpenFolder = null) }
}

internal fun HomeRuntime.reportOpenFolderLaunchFailure() {
    _uiState.update { it.copy(errorMessage = "没有找到可打开下载目录的应用。") }
}

/**
 * Cancels a job only while it is queued both in the view and in the job's own status, and only
 * when no other job action is running.
 */
internal fun HomeRuntime.cancelCurrentJob() {
    val job = _uiState.value.currentJob ?: return
    if (_uiState.value.viewStatus != HomeViewStatus.Queued || job.status != "queued") return
    if (_uiState.value.jobActionInProgress) return
    viewModelScope.launch {
        // Polling stops before the request and resumes afterwards only as the outcome requires.
        stopPolling()
        // Progress on the items is held within 40 to 95 while cancelling: 35 becomes 40 and 100
        // becomes 95.
        _uiState.update {
            it.copy(
                jobActionInProgress = true,
                jobActionLabel = "取消中",
                errorMessage = null,
                processingItems = processingItemsFor(
                    it.selection,
                    it.uploadProgress.coerceAtLeast(40).coerceAtMost(95),
                    "取消中",
                ),
            )
        }
        runCatching { connectivityRepository.cancelJob(job.id) }
            .onSuccess { updatedJob ->
                track(
                    "workspace_job_cancel_result",
                    "feature_label" to _uiState.value.taskConfig.label,
                    "result" to "success",
                )
                // The returned job goes through handleJobUpdate with its default arguments; a
                // false result resumes polling on its id.
                if (!handleJobUpdate(updatedJob)) {
                    startPolling(updatedJob.id)
                }
                refreshConnectivity()
            }
            .onFailure { error ->
                track(
                    "workspace_job_cancel_result",
                    "feature_label" to _uiState.value.taskConfig.label,
                    "result" to "failure",
                    "error_bucket" to error.analyticsErrorBucket(),
                )
                // On failure the action flags are cleared, the error is shown and polling resumes
                // for the original job id.
                _uiState.update {
                    it.copy(
                        jobActionInProgress = false,
                        jobActionLabel = null,
                        errorMessage = error.message ?: "取消排队失败，请稍后重试。",
                    )
                }
                startPolling(job.id)
            }
    }
}

/**
 * Requests a rerun of a finished job, putting the previous results back if the request fails.
 */
internal fun HomeRuntime.reprocessCurrentJob() {
    val state = _uiState.value
    val job = state.currentJob ?: return
    if (state.viewStatus != HomeViewStatus.Done) return
    if (state.jobActionInProgress) return
    // Snapshots taken before the results are cleared, used only by the failure branch.
    val previousArtifacts = state.resultArtifacts
    val previousMidiItems = state.midiPipelineItems
    val previousProcessingItems = state.processingItems

    viewModelScope.launch {
        stopPolling()
        stopMidiPipeline(true)
        stopArtifactInteractions()
        // The view status stays Done while the action flag and label mark the rerun in progress,
        // with progress set to 35.
        _uiState.update {
            it.copy(
                uploadProgress = 35,
                processingItems = processingItemsFor(it.selection, 35, "重新处理中"),
                resultArtifacts = emptyList(),
                midiPipelineItems = emptyList(),
                jobActionInProgress = true,
                jobActionLabel = "重新处理中",
                errorMessage = null,
                noticeMessage = null,
            )
        }
        runCatching { connectivityRepository.reprocessJob(job.id) }
            .onSuccess { refreshedJob ->
                track(
                    "workspace_job_reprocess_result",
                    "feature_label" to _uiState.value.taskConfig.label,
                    "result" to "success",
                )
                // The id returned by the server is persisted, so a restart restores the rerun job.
                persistCurrentJobId(refreshedJob.id)
                if (!handleJobUpdate(refreshedJob, 35)) {
                    startPolling(refreshedJob.id)
                }
                refreshConnectivity()
            }
            .onFailure { error ->
                track(
                    "workspace_job_reprocess_result",
                    "feature_label" to _uiState.value.taskConfig.label,
                    "result" to "failure",
                    "error_bucket" to error.analyticsErrorBucket(),
                )
                // An ApiException gets its message from ApiErrorMapper.reprocessMessage; if that
                // gives null, the error's own message is used, then a fixed text.
                val message = (error as? ApiException)
                    ?.let(ApiErrorMapper::reprocessMessage)
                    ?: error.message
                    ?: "重新处理失败，请稍后再试。"
                // Restores a Done view at 100 with the original job. Empty snapshots are rebuilt:
                // the processing items as completed and the artifacts from the job via
                // toPollingState.
                _uiState.update {
                    it.copy(
                        viewStatus = HomeViewStatus.Done,
                        uploadProgress = 100,
                        processingItems = previousProcessingItems
                            .ifEmpty { processingItemsFor(it.selection, 100, "已完成") },
                        currentJob = job,
                        resultArtifacts = previousArtifacts
                            .ifEmpty { HomeJobPresentation.toPollingState(job, it.selection, 100, false).resultArtifacts },
                        midiPipelineItems = previousMidiItems,
                        jobActionInProgress = false,
                        jobActionLabel = null,
                        errorMessage = message,
                    )
                }
            }
    }
}

/**
 * Refused while uploading, queued, running or importing; otherwise all activity is stopped and the
 * persisted id is cleared.
 */
internal fun HomeRuntime.resetWorkspace() {
    val status = _uiState.value.viewStatus
    if (
        status == HomeViewStatus.Uploading ||
        status == HomeViewStatus.Queued ||
        status == HomeViewStatus.Running ||
        status == HomeViewStatus.Importing
    ) return
    stopPolling()
    stopUploadObservation()
    stopMidiPipeline(true)
    stopArtifactInteractions()
    clearPersistedCurrentJobId()
    val oldFile = _uiState.value.selectedFile?.importedFile
    // The imported file is deleted before the state forgets it.
    fileImportRepository.deleteQuietly(oldFile)
    // Unlike the selection and import paths, this also empties artifactTransfers; the selection
    // itself is kept.
    _uiState.update {
        it.copy(
            selectedFile = null,
            viewStatus = HomeViewStatus.Idle,
            uploadProgress = 0,
            processingItems = processingItemsFor(it.selection),
            currentJob = null,
            resultArtifacts = emptyList(),
            midiPipelineItems = emptyList(),
            artifactTransfers = emptyMap(),
            jobActionInProgress = false,
            jobActionLabel = null,
            errorMessage = null,
            noticeMessage = null,
        )
    }
}
