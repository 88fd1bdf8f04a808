/*
 * Helper extensions for the home workspace. They turn imported files and result artifacts into UI
 * models and into download, playback and saved-file specs. They also reduce statuses, filters and
 * errors to fixed analytics strings that are sent through HomeRuntime.track, and they tear down a
 * HomeRuntime. The mappers read only their receiver and arguments, while exportEventId and close
 * read the runtime's _uiState. close cancels the transfer, download, payment and library jobs
 * before it releases playback and removes the imported file.
 */
package com.zenlelix.mobile.ui.workspace

import com.zenlelix.mobile.analytics.AnalyticsEvent
import com.zenlelix.mobile.data.artifact.ArtifactDownloadSpec
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackSpec
import com.zenlelix.mobile.data.artifact.DownloadedArtifact
import com.zenlelix.mobile.data.artifact.SavedArtifactFile
import com.zenlelix.mobile.data.catalog.MediaInputPolicy
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.data.net.ApiException
import com.zenlelix.mobile.data.upload.ImportedFile
import com.zenlelix.mobile.ui.home.HistoryStatusFilter
import com.zenlelix.mobile.ui.home.HistoryTypeFilter
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.HomeTab
import com.zenlelix.mobile.ui.home.ResultArtifactUi

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The task label comes from the catalog entry for the selection. listOfNotNull drops only nulls,
 * so a blank duration is turned into null by takeIf and never leaves an empty segment between the
 * " · " separators. The display name is shortened to 24 by compactFilenameForDisplay.
 */
internal fun ImportedFile.toSelectedFileUi(selection: HomeTaskSelection): SelectedFileUi {
    val spec = HomeTaskCatalog.config(selection)
    return SelectedFileUi(
        importedFile = this,
        displayName = MediaInputPolicy.compactFilenameForDisplay(displayName, 24),
        metaText = listOfNotNull(
            MediaInputPolicy.formatFileSize(sizeBytes),
            MediaInputPolicy.formatSeconds(durationSeconds).takeIf { it.isNotBlank() },
            source.label,
            spec.label
        ).joinToString(" · ")
    )
}

internal fun ResultArtifactUi.toDownloadSpec(): ArtifactDownloadSpec =
    ArtifactDownloadSpec(
        id = id,
        filename = friendlyFilename,
        url = downloadUrl
    )

internal fun DownloadedArtifact.toSavedFileUi(): ArtifactSavedFileUi =
    ArtifactSavedFileUi(
        uri = uri.toString(),
        mimeType = mimeType,
        filename = filename,
        displayPath = displayPath,
        inPublicDownloads = inPublicDownloads
    )

internal fun ArtifactSavedFileUi.toSavedArtifactFile(): SavedArtifactFile =
    SavedArtifactFile(
        uri = uri,
        filename = filename,
        mimeType = mimeType,
        inPublicDownloads = inPublicDownloads
    )

internal fun ResultArtifactUi.toPlaybackSpec(): ArtifactPlaybackSpec =
    ArtifactPlaybackSpec(id = id, url = downloadUrl)

/**
 * If the same key is passed twice, mapOf keeps the last value.
 */
internal fun HomeRuntime.track(eventId: String, vararg properties: Pair<String, String>) {
    analytics.track(AnalyticsEvent(eventId, mapOf(*properties)))
}

/**
 * The Tasks tab is checked before share, so on that tab share only picks between the two
 * task_history events. For example, Tasks with share false gives "task_history_export_download",
 * and any other tab with share true gives "artifact_export_share".
 */
internal fun HomeRuntime.exportEventId(share: Boolean): String =
    when {
        _uiState.value.selectedTab == HomeTab.Tasks && share -> "task_history_export_share"
        _uiState.value.selectedTab == HomeTab.Tasks -> "task_history_export_download"
        share -> "artifact_export_share"
        else -> "artifact_export_download"
    }

internal fun ResultArtifactUi.analyticsKind(): String =
    if (isMidi) "midi" else "audio"

/**
 * The first matching branch wins. An ApiException with code "source_expired" and status 503
 * reports "expired", not "server_unavailable". An ApiException below 500 with another code falls
 * through to the remaining checks.
 */
internal fun Throwable.analyticsErrorBucket(): String =
    when {
        this is ApiException && code == "source_expired" -> "expired"
        this is ApiException && status >= 500 -> "server_unavailable"
        this is IOException -> "network"
        this is SecurityException -> "storage"
        else -> "unknown"
    }

/**
 * Matching is exact and case-sensitive, so "Running" maps to "unknown". "cancel_requested" is
 * reported as "running".
 */
internal fun String.analyticsJobStatus(): String =
    when (this) {
        "succeeded" -> "succeeded"
        "failed" -> "failed"
        "canceled" -> "canceled"
        "queued" -> "queued"
        "running", "cancel_requested" -> "running"
        else -> "unknown"
    }

/**
 * Only "succeeded" and "canceled" have their own results. Every other string, including "queued"
 * and "running", yields "failure".
 */
internal fun String.analyticsResult(): String =
    when (this) {
        "succeeded" -> "success"
        "canceled" -> "canceled"
        else -> "failure"
    }

/**
 * Values use the job-status vocabulary of analyticsJobStatus, so Active reports "running" and
 * Completed reports "succeeded".
 */
internal fun HistoryStatusFilter.analyticsValue(): String =
    when (this) {
        HistoryStatusFilter.All -> "all"
        HistoryStatusFilter.Active -> "running"
        HistoryStatusFilter.Completed -> "succeeded"
        HistoryStatusFilter.Failed -> "failed"
    }

internal fun HistoryTypeFilter.analyticsValue(): String =
    when (this) {
        HistoryTypeFilter.All -> "all"
        HistoryTypeFilter.Separation -> "separation"
        HistoryTypeFilter.Cleanup -> "cleanup"
        HistoryTypeFilter.Midi -> "midi"
        HistoryTypeFilter.Professional -> "professional"
        HistoryTypeFilter.Other -> "other"
    }

/**
 * Uploading, Queued and Running lock the selection, and every other status leaves it open.
 */
internal fun HomeViewStatus.isWorkspaceSelectionLocked(): Boolean =
    this == HomeViewStatus.Uploading || this == HomeViewStatus.Queued || this == HomeViewStatus.Running

/**
 * Covers the same three statuses as isWorkspaceSelectionLocked, kept as a separate check.
 */
internal fun HomeViewStatus.isProcessingVisible(): Boolean =
    this == HomeViewStatus.Uploading || this == HomeViewStatus.Queued || this == HomeViewStatus.Running

/**
 * Like the selection overload, but the last meta segment is the HomeTaskType's own label, with no
 * catalog lookup.
 */
internal fun ImportedFile.toSelectedFileUi(type: HomeTaskType): SelectedFileUi =
    SelectedFileUi(
        importedFile = this,
        displayName = MediaInputPolicy.compactFilenameForDisplay(displayName, 24),
        metaText = listOfNotNull(
            MediaInputPolicy.formatFileSize(sizeBytes),
            MediaInputPolicy.formatSeconds(durationSeconds).takeIf { it.isNotBlank() },
            source.label,
            type.label
        ).joinToString(" · ")
    )

/**
 * A new SimpleDateFormat is built on each call, so callers share no formatter state. The time uses
 * the device's default locale and time zone.
 */
internal fun HomeRuntime.timestamp(): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

/**
 * Polling, upload observation and the MIDI pipeline are stopped first, and the MIDI pipeline is
 * stopped with false.
 */
internal fun HomeRuntime.close() {
    stopPolling()
    stopUploadObservation()
    stopMidiPipeline(false)
    // Each job map is cancelled and then cleared, so no cancelled job stays reachable by its key.
    artifactTransferJobs.values.forEach { it.cancel() }
    artifactTransferJobs.clear()
    artifactBatchDownloadJobs.values.forEach { it.cancel() }
    artifactBatchDownloadJobs.clear()
    paymentRestoreJob?.cancel()
    paymentRestoreJob = null
    paymentPollJob?.cancel()
    paymentPollJob = null
    musicLibraryJob?.cancel()
    musicLibraryJob = null
    // Playback is released only after all jobs are cancelled.
    artifactPlaybackController.release()
    // An upload in flight still reads the imported file, so it is only removed otherwise
    if (_uiState.value.viewStatus != HomeViewStatus.Uploading) {
        fileImportRepository.deleteQuietly(_uiState.value.selectedFile?.importedFile)
    }
}
