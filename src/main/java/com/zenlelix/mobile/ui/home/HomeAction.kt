/*
 * Models the home screen's user intents as one sealed hierarchy, split into nested sealed groups
 * for the shell, workspace, task history, music library and account areas. Because each level is
 * sealed, a `when` over HomeAction or over any one group can be exhaustive without an else branch.
 * Variants are data classes or data objects, so two actions with equal payloads compare equal.
 */
package com.zenlelix.mobile.ui.home

import android.net.Uri
import com.zenlelix.mobile.data.catalog.FeatureId
import com.zenlelix.mobile.data.catalog.HarmonyMode
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.catalog.ProMethodId
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.data.library.MediaLibrarySource
import com.zenlelix.mobile.data.upload.FileImportSource

sealed interface HomeAction {
    sealed interface Shell : HomeAction {
        data class SelectTab(val tab: HomeTab) : Shell
        data object RefreshConnection : Shell
    }

    sealed interface Workspace : HomeAction {
        data class SelectType(val type: HomeTaskType) : Workspace
        data class SelectFeature(val featureId: FeatureId) : Workspace
        data class SelectProMethod(val methodId: ProMethodId) : Workspace

        data class SelectHarmonyMode(val mode: HarmonyMode) : Workspace
        data class SelectMidiSourceMode(val mode: MidiSourceMode) : Workspace
        data class ToggleMidiStem(val stem: MidiStem) : Workspace

        data class ImportFile(val uri: Uri, val source: FileImportSource) : Workspace
        data class OpenArtifact(val artifact: ResultArtifactUi) : Workspace
        data class ShareArtifact(val artifact: ResultArtifactUi) : Workspace
        data class DownloadArtifact(val artifact: ResultArtifactUi) : Workspace
        /**
         * The owner id, the artifact list and the fromHistory flag all travel with the action; the
         * type accepts an empty list, and nothing here rejects it.
         */
        data class DownloadAllArtifacts(
            val ownerId: String,
            val artifacts: List<ResultArtifactUi>,
            val fromHistory: Boolean,
        ) : Workspace

        data class ToggleArtifactPlayback(val artifact: ResultArtifactUi) : Workspace
        /**
         * Names the artifact by id alone, unlike ToggleArtifactPlayback, which carries the whole
         * ResultArtifactUi; positionMs is not range-checked here, so a negative value constructs
         * without error.
         */
        data class SeekArtifactPlayback(val artifactId: String, val positionMs: Long) : Workspace
        data class RenameArtifact(
            val artifact: ResultArtifactUi,
            val requestedBasename: String,
        ) : Workspace
        data class DeleteArtifact(val artifact: ResultArtifactUi) : Workspace
        data object ExplainChatImport : Workspace
        data object ConsumeNotice : Workspace
        data object OpenSavedFolder : Workspace
        data object ConsumePendingOpen : Workspace
        data object ReportOpenLaunchFailure : Workspace
        data object ConsumePendingOpenFolder : Workspace
        data object ReportOpenFolderLaunchFailure : Workspace
        data object ConsumePendingShare : Workspace
        /**
         * The only Consume variant with a payload, so two ConsumePendingFocus values are equal
         * only when their requestId strings match, while each payload-free Consume variant is a
         * single object.
         */
        data class ConsumePendingFocus(val requestId: String) : Workspace
        data object ReportShareLaunchFailure : Workspace
        data object StartUpload : Workspace
        data object CancelJob : Workspace
        data object ReprocessJob : Workspace
        data object Reset : Workspace
    }

    sealed interface Tasks : HomeAction {
        /**
         * trackAnalytics defaults to true, so Refresh() and Refresh(true) are equal values.
         */
        data class Refresh(val trackAnalytics: Boolean = true) : Tasks
        data class UpdateSearchQuery(val query: String) : Tasks
        data class SelectTypeFilter(val filter: HistoryTypeFilter) : Tasks
        data class SelectStatusFilter(val filter: HistoryStatusFilter) : Tasks
        data object ClearFilters : Tasks
        data class OpenJob(val jobId: String) : Tasks
        /**
         * Shares its simple name with Workspace.ReprocessJob but carries a jobId, so references
         * must be qualified by group to tell them apart, as with the several Refresh and
         * UpdateSearchQuery variants.
         */
        data class ReprocessJob(val jobId: String) : Tasks
    }

    sealed interface MusicLibrary : HomeAction {
        data object Open : MusicLibrary
        data object Close : MusicLibrary
        data object Refresh : MusicLibrary
        data class PermissionResult(val granted: Boolean) : MusicLibrary
        data class SelectSource(val source: MediaLibrarySource) : MusicLibrary
        /**
         * path is nullable, so any handler must accept a null folder.
         */
        data class SelectFolder(val path: String?) : MusicLibrary
        data class SelectFile(val itemId: String) : MusicLibrary
        data class UpdateSearchQuery(val query: String) : MusicLibrary
        data class TogglePreview(val itemId: String) : MusicLibrary
        data object ToggleSelectedView : MusicLibrary
        data object ConfirmFile : MusicLibrary
        data object OpenTasks : MusicLibrary
    }

    sealed interface Mine : HomeAction {
        data object Refresh : Mine
        data object Login : Mine
        data object Logout : Mine
        data object LaunchMiniProgramPurchase : Mine
        /**
         * quantity is a plain Int with no range check here; zero or negative values construct
         * without error.
         */
        data class SelectPurchaseQuantity(val quantity: Int) : Mine
        data object StartMinutePackagePurchase : Mine
    }
}
