/*
 * Extension functions on HomeRuntime that run per-artifact download, share, rename and delete work
 * and mirror each step into the artifactTransfers map of _uiState. startArtifactTransfer,
 * renameArtifact and deleteArtifact each launch a coroutine stored by artifact id in
 * artifactTransferJobs. Each returns early while a job for that id is still active, so at most one
 * of them runs per artifact. Every progress or result entry goes through updateArtifactTransfer,
 * which keeps a saved file already known for the artifact. Rename and delete need that saved file
 * to exist first. stopArtifactInteractions cancels every job and resets the related state.
 */
package com.zenlelix.mobile.ui.workspace

import com.zenlelix.mobile.data.artifact.ArtifactDeleteResult
import com.zenlelix.mobile.data.artifact.ArtifactFileContract
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackState
import com.zenlelix.mobile.ui.home.ArtifactBatchDownloadUi
import com.zenlelix.mobile.ui.home.ArtifactSavedLocationPresentation
import com.zenlelix.mobile.ui.home.ArtifactTransferAction
import com.zenlelix.mobile.ui.home.ArtifactTransferErrorPresentation
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.ResultArtifactUi

import java.io.FileNotFoundException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun HomeRuntime.startArtifactTransfer(
    artifact: ResultArtifactUi,
    shareAfterDownload: Boolean,
) {
    // The same event id records the early blank-URL failure here and is passed down so
    // runArtifactTransfer tracks its outcome under it too.
    val entryEventId = exportEventId(shareAfterDownload)
    // A blank download URL is tracked as an "expired" failure and only sets the global error. No
    // job is launched and no transfer entry is written.
    if (artifact.downloadUrl.isBlank()) {
        track(
            entryEventId,
            "artifact_kind" to artifact.analyticsKind(),
            "result" to "failure",
            "error_bucket" to "expired",
        )
        _uiState.update {
            it.copy(
                errorMessage = "结果文件还没有可下载地址，请稍后再试。",
            )
        }
        return
    }
    val current = artifactTransferJobs[artifact.id]
    // An active job for this id means a download, rename or delete is still running, so a second
    // request is silently dropped.
    if (current?.isActive == true) return
    artifactTransferJobs[artifact.id] = viewModelScope.launch {
        runArtifactTransfer(
            artifact = artifact,
            shareAfterDownload = shareAfterDownload,
            analyticsEventId = entryEventId,
            surfaceGlobalMessage = true,
        )
        // runArtifactTransfer turns ordinary download failures into a false result instead of
        // throwing. So after either outcome the job entry is removed here.
        artifactTransferJobs.remove(artifact.id)
    }
}

/**
 * Returns true once the file is saved and false on any other failure, while cancellation is
 * rethrown. surfaceGlobalMessage decides whether the screen-wide errorMessage is written, so a
 * caller that reports results its own way can leave it alone.
 */
internal suspend fun HomeRuntime.runArtifactTransfer(
    artifact: ResultArtifactUi,
    shareAfterDownload: Boolean,
    analyticsEventId: String,
    surfaceGlobalMessage: Boolean,
): Boolean {
    // The action is only used on failure, to pick the failure label and the error text.
    val action = if (shareAfterDownload) ArtifactTransferAction.Share else ArtifactTransferAction.Download
    // The starting entry has progress 0 and no saved file, so a file saved earlier for this
    // artifact stays attached while the new download runs.
    updateArtifactTransfer(
        artifact.id,
        ArtifactTransferUi(
            label = if (shareAfterDownload) "准备分享" else "准备下载",
            progress = 0,
            isRunning = true,
        ),
    )
    // runCatching also catches CancellationException, which is why onFailure rethrows it before
    // any tracking or state change.
    return runCatching {
        // Each onProgress value replaces the entry. For example, 42 gives progress 42 and a label
        // ending in "42%", with isRunning still true.
        artifactRepository.download(
            artifact = artifact.toDownloadSpec(),
            onProgress = { progress ->
                updateArtifactTransfer(
                    artifact.id,
                    ArtifactTransferUi(
                        label = if (shareAfterDownload) "保存中 $progress%" else "下载中 $progress%",
                        progress = progress,
                        isRunning = true,
                    ),
                )
            },
        )
    }.fold(
        onSuccess = { savedFile ->
            track(
                analyticsEventId,
                "artifact_kind" to artifact.analyticsKind(),
                "result" to "success",
            )
            val presentation = savedFile.toSavedFileUi()
            updateArtifactTransfer(
                artifact.id,
                ArtifactTransferUi("已保存", 100, isRunning = false, savedFile = presentation),
            )
            if (shareAfterDownload) queueShareIntent(artifact, presentation)
            if (surfaceGlobalMessage && !shareAfterDownload) {
                // A plain download on a surfacing call clears a stale error. A share instead
                // clears it in queueShareIntent.
                _uiState.update { it.copy(errorMessage = null) }
            }
            true
        },
        onFailure = { error ->
            if (error is CancellationException) throw error
            track(
                analyticsEventId,
                "artifact_kind" to artifact.analyticsKind(),
                "result" to "failure",
                "error_bucket" to error.analyticsErrorBucket(),
            )
            updateArtifactTransfer(
                artifact.id,
                ArtifactTransferUi(action.failureLabel, progress = null, isRunning = false, isError = true),
            )
            if (surfaceGlobalMessage) {
                // The message is built from the action and the thrown error, so download and share
                // failures can read differently.
                _uiState.update {
                    it.copy(
                        errorMessage = ArtifactTransferErrorPresentation.message(action, error),
                    )
                }
            }
            false
        },
    )
}

/**
 * The share id joins the artifact id and the current milliseconds, for example "a1-<millis>".
 * Sharing the same file twice therefore yields unequal pendingShare values, and the state flow
 * emits the second one too. Both error and notice messages are cleared.
 */
internal fun HomeRuntime.queueShareIntent(artifact: ResultArtifactUi, savedFile: ArtifactSavedFileUi) {
    _uiState.update {
        it.copy(
            pendingShare = ArtifactShareIntentUi(
                "${artifact.id}-${System.currentTimeMillis()}",
                savedFile.uri,
                savedFile.mimeType,
                savedFile.filename,
            ),
            errorMessage = null,
            noticeMessage = null,
        )
    }
}

internal fun HomeRuntime.renameArtifact(artifact: ResultArtifactUi, requestedBasename: String) {
    // Rename works from the saved file recorded in UI state. With no entry or no savedFile, the
    // user is told to download first.
    val savedFile = _uiState.value.artifactTransfers[artifact.id]?.savedFile
    if (savedFile == null) {
        _uiState.update { it.copy(errorMessage = "请先下载结果文件。") }
        return
    }
    // Name validation runs before the active-job check, so an invalid name is reported even while
    // another job for this artifact is running.
    val validationMessage = ArtifactFileContract.renameValidationMessage(requestedBasename)
    if (validationMessage != null) {
        _uiState.update { it.copy(errorMessage = validationMessage) }
        return
    }
    val current = artifactTransferJobs[artifact.id]
    if (current?.isActive == true) return
    artifactTransferJobs[artifact.id] = viewModelScope.launch {
        // savedFile is passed explicitly so the running entry still shows the current file during
        // the rename.
        updateArtifactTransfer(
            artifact.id,
            ArtifactTransferUi(
                label = "正在修改作品名称",
                progress = null,
                isRunning = true,
                savedFile = savedFile,
            ),
        )
        try {
            val renamed = artifactRepository.rename(savedFile.toSavedArtifactFile(), requestedBasename)
            updateArtifactTransfer(
                artifact.id,
                ArtifactTransferUi("已保存", 100, isRunning = false, savedFile = renamed.toSavedFileUi()),
            )
            _uiState.update { it.copy(errorMessage = null, noticeMessage = "作品名称已修改。") }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // FileNotFoundException means the saved file is gone. The whole entry is dropped
            // instead of showing an error state that still points at the missing file.
            if (error is FileNotFoundException) {
                clearArtifactSavedFile(artifact.id)
            } else {
                updateArtifactTransfer(
                    artifact.id,
                    ArtifactTransferUi(
                        "修改名称失败",
                        progress = null,
                        isRunning = false,
                        isError = true,
                        savedFile = savedFile,
                    ),
                )
            }
            _uiState.update {
                it.copy(
                    errorMessage = ArtifactSavedLocationPresentation.renameFailureMessage(error),
                    noticeMessage = null,
                )
            }
        } finally {
            // The finally block clears the job entry whether the rename succeeds, fails or is
            // cancelled.
            artifactTransferJobs.remove(artifact.id)
        }
    }
}

internal fun HomeRuntime.deleteArtifact(artifact: ResultArtifactUi) {
    val savedFile = _uiState.value.artifactTransfers[artifact.id]?.savedFile
    if (savedFile == null) {
        _uiState.update { it.copy(errorMessage = "本地文件已不存在，请重新下载。") }
        return
    }
    val current = artifactTransferJobs[artifact.id]
    if (current?.isActive == true) return
    artifactTransferJobs[artifact.id] = viewModelScope.launch {
        updateArtifactTransfer(
            artifact.id,
            ArtifactTransferUi("正在删除", progress = null, isRunning = true, savedFile = savedFile),
        )
        try {
            // Deleted and AlreadyMissing both end with the transfer entry removed; only the notice
            // text differs.
            val result = artifactRepository.delete(savedFile.toSavedArtifactFile())
            clearArtifactSavedFile(artifact.id)
            val notice = when (result) {
                ArtifactDeleteResult.Deleted -> "本地下载文件已删除。"
                ArtifactDeleteResult.AlreadyMissing -> "本地文件已不存在，已更新状态。"
            }
            _uiState.update { it.copy(errorMessage = null, noticeMessage = notice) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure the saved file is kept in the entry, so rename or another delete can
            // still target it.
            updateArtifactTransfer(
                artifact.id,
                ArtifactTransferUi(
                    "删除失败",
                    progress = null,
                    isRunning = false,
                    isError = true,
                    savedFile = savedFile,
                ),
            )
            _uiState.update {
                it.copy(
                    errorMessage = ArtifactSavedLocationPresentation.deleteFailureMessage(error),
                    noticeMessage = null,
                )
            }
        } finally {
            artifactTransferJobs.remove(artifact.id)
        }
    }
}

/**
 * Removes the whole transfer entry, not just savedFile, so the label, progress and error flags go
 * with it.
 */
private fun HomeRuntime.clearArtifactSavedFile(artifactId: String) {
    _uiState.update { state ->
        state.copy(artifactTransfers = state.artifactTransfers - artifactId)
    }
}

/**
 * The previous saved file is read inside the same update block that writes the new entry, so the
 * merge is based on the state being replaced. Because of that merge, this function can never clear
 * savedFile; only clearArtifactSavedFile or stopArtifactInteractions do.
 */
internal fun HomeRuntime.updateArtifactTransfer(artifactId: String, transfer: ArtifactTransferUi) {
    _uiState.update {
        val previous = it.artifactTransfers[artifactId]?.savedFile
        // A transfer without a saved file keeps the one already known for this artifact.
        val mergedTransfer = if (transfer.savedFile == null && previous != null) {
            transfer.copy(savedFile = previous)
        } else {
            transfer
        }
        it.copy(artifactTransfers = it.artifactTransfers + (artifactId to mergedTransfer))
    }
}

/**
 * Unlike the per-artifact update, the batch state for ownerId is replaced wholesale, with nothing
 * carried over from the previous entry.
 */
internal fun HomeRuntime.updateArtifactBatchDownload(ownerId: String, batch: ArtifactBatchDownloadUi) {
    _uiState.update {
        it.copy(artifactBatchDownloads = it.artifactBatchDownloads + (ownerId to batch))
    }
}

internal fun HomeRuntime.stopArtifactInteractions() {
    artifactPlaybackController.stop()
    // Every job is cancelled before its map is cleared, because after clear() no handle to it
    // would be left.
    artifactBatchDownloadJobs.values.forEach(Job::cancel)
    artifactBatchDownloadJobs.clear()
    artifactTransferJobs.values.forEach(Job::cancel)
    artifactTransferJobs.clear()
    // artifactTransfers is emptied, so every known saved file is forgotten. Rename then asks for a
    // new download, and delete reports that the local file no longer exists.
    _uiState.update {
        it.copy(
            pendingOpen = null,
            artifactBatchDownloads = emptyMap(),
            artifactTransfers = emptyMap(),
            playbackState = ArtifactPlaybackState(),
            pendingShare = null,
        )
    }
}
