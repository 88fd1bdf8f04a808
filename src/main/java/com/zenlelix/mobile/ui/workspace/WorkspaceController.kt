package com.zenlelix.mobile.ui.workspace

import android.net.Uri

import com.zenlelix.mobile.data.catalog.FeatureId
import com.zenlelix.mobile.data.catalog.HarmonyMode
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.catalog.ProMethodId
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.data.upload.FileImportSource
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.ResultArtifactUi

/**
 * Thin facade: every call delegates directly to the shared HomeRuntime, so all state and side
 * effects live there.
 */
class WorkspaceController(private val runtime: HomeRuntime) {
    /**
     * Starting restores the runtime's current job instead of beginning a new one.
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

    /**
     * The position is forwarded exactly as given; this layer does no range checking.
     */
    fun seekArtifactPlayback(artifactId: String, positionMs: Long) =
        runtime.seekArtifactPlayback(artifactId, positionMs)

    fun downloadArtifact(artifact: ResultArtifactUi) = runtime.downloadArtifact(artifact)

    /**
     * The caller supplies the owner id, the artifact list and the history flag; none are altered
     * here.
     */
    fun downloadAllArtifacts(ownerId: String, artifacts: List<ResultArtifactUi>, fromHistory: Boolean) =
        runtime.downloadAllArtifacts(ownerId, artifacts, fromHistory)

    fun shareArtifact(artifact: ResultArtifactUi) = runtime.shareArtifact(artifact)

    fun openArtifact(artifact: ResultArtifactUi) = runtime.openArtifact(artifact)

    fun renameArtifact(artifact: ResultArtifactUi, requestedBasename: String) =
        runtime.renameArtifact(artifact, requestedBasename)

    fun deleteArtifact(artifact: ResultArtifactUi) = runtime.deleteArtifact(artifact)

    fun consumePendingShare() = runtime.consumePendingShare()

    /**
     * Each launch-failure report pairs with the pending share, open or folder request consumed
     * just above it.
     */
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
