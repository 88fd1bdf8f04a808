/*
 * Holds the whole home screen state in six sections: shell and connection info, the workspace job
 * flow, task history, the Mine tab, the music library and playback. It still offers a flat view
 * over them. A secondary constructor and a flat copy take one long list of named fields and route
 * each into its section, and read-only properties route reads back the same way. The flat copy
 * rebuilds every section but hands back the earlier instance whenever the rebuilt one is equal.
 * That way, sections a change does not touch keep their identity.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackState
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskConfig
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.ui.library.MusicLibraryUiState
import com.zenlelix.mobile.ui.mine.MineUiState
import com.zenlelix.mobile.ui.tasks.TasksUiState
import com.zenlelix.mobile.ui.workspace.ArtifactOpenFolderIntentUi
import com.zenlelix.mobile.ui.workspace.ArtifactOpenIntentUi
import com.zenlelix.mobile.ui.workspace.ArtifactShareIntentUi
import com.zenlelix.mobile.ui.workspace.ArtifactTransferUi
import com.zenlelix.mobile.ui.workspace.HomeFocusRequestUi
import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import com.zenlelix.mobile.ui.workspace.ProcessingItemUi
import com.zenlelix.mobile.ui.workspace.SelectedFileUi
import com.zenlelix.mobile.ui.workspace.WorkspaceUiState

/**
 * The six constructor properties are the only stored state. The generated equals, hashCode,
 * toString and componentN functions therefore cover just these sections, and every flat property
 * below is derived and takes no part in equality. tasks, mineState, musicLibrary and playback
 * default to fresh or fallback values, while shell and workspace must always be given.
 */
data class HomeUiState(
    val shell: HomeShellUiState,
    val workspace: WorkspaceUiState,
    val tasks: TasksUiState = TasksUiState(),
    val mineState: MineUiState = MinePresentation.fallback(),
    val musicLibrary: MusicLibraryUiState = MusicLibraryUiState(),
    val playback: ArtifactPlaybackState = ArtifactPlaybackState(),
) {
    /**
     * Flat entry point: each argument goes into HomeShellUiState, WorkspaceUiState or
     * TasksUiState. History-prefixed names lose their prefix inside TasksUiState, so
     * historySearchQuery becomes searchQuery and isLoadingHistory becomes isLoading. mine,
     * musicSelector and playbackState fill mineState, musicLibrary and playback. Any section field
     * not named here takes that section's own default. A new field has to be added here, in the
     * getters and in the flat copy, or the flat API cannot set or read it.
     */
    constructor(
        flavor: String,
        apiBaseUrl: String,
        cookieStorageLabel: String,
        cookieStorageWarning: String?,
        saveDestinationNote: String,
        musicSelector: MusicLibraryUiState = MusicLibraryUiState(),
        selectedTab: HomeTab = HomeTab.Home,
        selection: HomeTaskSelection = HomeTaskSelection(),
        selectedFile: SelectedFileUi? = null,
        viewStatus: HomeViewStatus = HomeViewStatus.Idle,
        uploadProgress: Int = 0,
        processingItems: List<ProcessingItemUi> = emptyList(),
        currentJob: JobDto? = null,
        resultArtifacts: List<ResultArtifactUi> = emptyList(),
        midiPipelineItems: List<MidiPipelineItemUi> = emptyList(),
        artifactTransfers: Map<String, ArtifactTransferUi> = emptyMap(),
        artifactBatchDownloads: Map<String, ArtifactBatchDownloadUi> = emptyMap(),
        playbackState: ArtifactPlaybackState = ArtifactPlaybackState(),
        mine: MineUiState = MinePresentation.fallback(),
        pendingFocusRequest: HomeFocusRequestUi? = null,
        pendingShare: ArtifactShareIntentUi? = null,
        pendingOpen: ArtifactOpenIntentUi? = null,
        pendingOpenFolder: ArtifactOpenFolderIntentUi? = null,
        jobActionInProgress: Boolean = false,
        jobActionLabel: String? = null,
        errorMessage: String? = null,
        noticeMessage: String? = null,
        isCheckingConnection: Boolean = false,
        isConnected: Boolean? = null,
        operationPresetCount: Int = 0,
        recentJobs: List<JobDto> = emptyList(),
        historyJobs: List<HistoryJobUi> = emptyList(),
        historyIdentityScope: AccountIdentityScope = AccountIdentityScope.Unknown,
        historySearchQuery: String = "",
        historyStatusFilter: HistoryStatusFilter = HistoryStatusFilter.All,
        historyTypeFilter: HistoryTypeFilter = HistoryTypeFilter.All,
        isLoadingHistory: Boolean = false,
        isOpeningHistoryJob: Boolean = false,
        openingHistoryJobId: String? = null,
        historyActionLabel: String? = null,
        historyError: String? = null,
        lastCheckedAt: String? = null,
        connectionError: String? = null,
    ) : this(
        shell = HomeShellUiState(
            flavor = flavor,
            apiBaseUrl = apiBaseUrl,
            cookieStorageLabel = cookieStorageLabel,
            cookieStorageWarning = cookieStorageWarning,
            selectedTab = selectedTab,
            isCheckingConnection = isCheckingConnection,
            isConnected = isConnected,
            operationPresetCount = operationPresetCount,
            lastCheckedAt = lastCheckedAt,
            connectionError = connectionError,
        ),
        workspace = WorkspaceUiState(
            saveDestinationNote = saveDestinationNote,
            selection = selection,
            selectedFile = selectedFile,
            viewStatus = viewStatus,
            uploadProgress = uploadProgress,
            processingItems = processingItems,
            currentJob = currentJob,
            resultArtifacts = resultArtifacts,
            midiPipelineItems = midiPipelineItems,
            artifactTransfers = artifactTransfers,
            artifactBatchDownloads = artifactBatchDownloads,
            pendingFocusRequest = pendingFocusRequest,
            pendingShare = pendingShare,
            pendingOpen = pendingOpen,
            pendingOpenFolder = pendingOpenFolder,
            jobActionInProgress = jobActionInProgress,
            jobActionLabel = jobActionLabel,
            errorMessage = errorMessage,
            noticeMessage = noticeMessage,
        ),
        tasks = TasksUiState(
            recentJobs = recentJobs,
            historyJobs = historyJobs,
            identityScope = historyIdentityScope,
            searchQuery = historySearchQuery,
            statusFilter = historyStatusFilter,
            typeFilter = historyTypeFilter,
            isLoading = isLoadingHistory,
            isOpeningJob = isOpeningHistoryJob,
            openingJobId = openingHistoryJobId,
            actionLabel = historyActionLabel,
            error = historyError,
        ),
        mineState = mine,
        musicLibrary = musicSelector,
        playback = playbackState,
    )

    /**
     * These getters read through to shell on each access and store nothing, so a value read here
     * always matches the current shell section.
     */
    val flavor: String get() = shell.flavor
    val apiBaseUrl: String get() = shell.apiBaseUrl
    val cookieStorageLabel: String get() = shell.cookieStorageLabel
    val cookieStorageWarning: String? get() = shell.cookieStorageWarning
    val selectedTab: HomeTab get() = shell.selectedTab
    val isCheckingConnection: Boolean get() = shell.isCheckingConnection
    /**
     * Nullable on purpose: the flat constructor leaves it null, which stays distinct from a
     * checked false.
     */
    val isConnected: Boolean? get() = shell.isConnected
    val operationPresetCount: Int get() = shell.operationPresetCount
    val lastCheckedAt: String? get() = shell.lastCheckedAt
    val connectionError: String? get() = shell.connectionError
    /**
     * Workspace-backed getters: the file, progress, job, artifact, pending-intent and message
     * fields are read straight from workspace.
     */
    val saveDestinationNote: String get() = workspace.saveDestinationNote
    val selection: HomeTaskSelection get() = workspace.selection
    val selectedFile: SelectedFileUi? get() = workspace.selectedFile
    val viewStatus: HomeViewStatus get() = workspace.viewStatus
    val uploadProgress: Int get() = workspace.uploadProgress
    val processingItems: List<ProcessingItemUi> get() = workspace.processingItems
    val currentJob: JobDto? get() = workspace.currentJob
    val resultArtifacts: List<ResultArtifactUi> get() = workspace.resultArtifacts
    val midiPipelineItems: List<MidiPipelineItemUi> get() = workspace.midiPipelineItems
    val artifactTransfers: Map<String, ArtifactTransferUi> get() = workspace.artifactTransfers
    val artifactBatchDownloads: Map<String, ArtifactBatchDownloadUi> get() = workspace.artifactBatchDownloads
    val pendingFocusRequest: HomeFocusRequestUi? get() = workspace.pendingFocusRequest
    val pendingShare: ArtifactShareIntentUi? get() = workspace.pendingShare
    val pendingOpen: ArtifactOpenIntentUi? get() = workspace.pendingOpen
    val pendingOpenFolder: ArtifactOpenFolderIntentUi? get() = workspace.pendingOpenFolder
    val jobActionInProgress: Boolean get() = workspace.jobActionInProgress
    val jobActionLabel: String? get() = workspace.jobActionLabel
    val errorMessage: String? get() = workspace.errorMessage
    val noticeMessage: String? get() = workspace.noticeMessage
    /**
     * Task-history getters put the history prefix back on the TasksUiState names, so historyError
     * reads tasks.error and isLoadingHistory reads tasks.isLoading.
     */
    val recentJobs: List<JobDto> get() = tasks.recentJobs
    val historyJobs: List<HistoryJobUi> get() = tasks.historyJobs
    val historyIdentityScope: AccountIdentityScope get() = tasks.identityScope
    val historySearchQuery: String get() = tasks.searchQuery
    val historyStatusFilter: HistoryStatusFilter get() = tasks.statusFilter
    val historyTypeFilter: HistoryTypeFilter get() = tasks.typeFilter
    val isLoadingHistory: Boolean get() = tasks.isLoading
    val isOpeningHistoryJob: Boolean get() = tasks.isOpeningJob
    val openingHistoryJobId: String? get() = tasks.openingJobId
    val historyActionLabel: String? get() = tasks.actionLabel
    val historyError: String? get() = tasks.error
    /**
     * mine, musicSelector and playbackState are aliases for the stored mineState, musicLibrary and
     * playback. They keep the names that the flat constructor and flat copy use.
     */
    val mine: MineUiState get() = mineState
    val musicSelector: MusicLibraryUiState get() = musicLibrary
    val playbackState: ArtifactPlaybackState get() = playback

    /**
     * Recomputed from HomeTaskCatalog on each read rather than stored. It always follows the
     * current selection, so changing selection through copy needs no extra update step.
     */
    val selectedType: HomeTaskType get() = HomeTaskCatalog.typeFor(selection)
    /**
     * Like selectedType, this is derived from selection on every access and never cached.
     */
    val taskConfig: HomeTaskConfig get() = HomeTaskCatalog.config(selection)

    /**
     * Flat counterpart of the generated copy: each argument defaults to the current value read
     * through the getters above. Each section is then rebuilt with its own copy, so section fields
     * not listed here keep their values. Every rebuilt section goes through preserveIdentityOf, so
     * copy(errorMessage = "x") yields a new workspace but the same shell, tasks, mineState,
     * musicLibrary and playback instances. For mine, musicSelector and playbackState the argument
     * itself is checked, so passing an equal new object still keeps the old one.
     */
    fun copy(
        flavor: String = this.flavor,
        apiBaseUrl: String = this.apiBaseUrl,
        cookieStorageLabel: String = this.cookieStorageLabel,
        cookieStorageWarning: String? = this.cookieStorageWarning,
        saveDestinationNote: String = this.saveDestinationNote,
        musicSelector: MusicLibraryUiState = this.musicSelector,
        selectedTab: HomeTab = this.selectedTab,
        selection: HomeTaskSelection = this.selection,
        selectedFile: SelectedFileUi? = this.selectedFile,
        viewStatus: HomeViewStatus = this.viewStatus,
        uploadProgress: Int = this.uploadProgress,
        processingItems: List<ProcessingItemUi> = this.processingItems,
        currentJob: JobDto? = this.currentJob,
        resultArtifacts: List<ResultArtifactUi> = this.resultArtifacts,
        midiPipelineItems: List<MidiPipelineItemUi> = this.midiPipelineItems,
        artifactTransfers: Map<String, ArtifactTransferUi> = this.artifactTransfers,
        artifactBatchDownloads: Map<String, ArtifactBatchDownloadUi> = this.artifactBatchDownloads,
        playbackState: ArtifactPlaybackState = this.playbackState,
        mine: MineUiState = this.mine,
        pendingFocusRequest: HomeFocusRequestUi? = this.pendingFocusRequest,
        pendingShare: ArtifactShareIntentUi? = this.pendingShare,
        pendingOpen: ArtifactOpenIntentUi? = this.pendingOpen,
        pendingOpenFolder: ArtifactOpenFolderIntentUi? = this.pendingOpenFolder,
        jobActionInProgress: Boolean = this.jobActionInProgress,
        jobActionLabel: String? = this.jobActionLabel,
        errorMessage: String? = this.errorMessage,
        noticeMessage: String? = this.noticeMessage,
        isCheckingConnection: Boolean = this.isCheckingConnection,
        isConnected: Boolean? = this.isConnected,
        operationPresetCount: Int = this.operationPresetCount,
        recentJobs: List<JobDto> = this.recentJobs,
        historyJobs: List<HistoryJobUi> = this.historyJobs,
        historyIdentityScope: AccountIdentityScope = this.historyIdentityScope,
        historySearchQuery: String = this.historySearchQuery,
        historyStatusFilter: HistoryStatusFilter = this.historyStatusFilter,
        historyTypeFilter: HistoryTypeFilter = this.historyTypeFilter,
        isLoadingHistory: Boolean = this.isLoadingHistory,
        isOpeningHistoryJob: Boolean = this.isOpeningHistoryJob,
        openingHistoryJobId: String? = this.openingHistoryJobId,
        historyActionLabel: String? = this.historyActionLabel,
        historyError: String? = this.historyError,
        lastCheckedAt: String? = this.lastCheckedAt,
        connectionError: String? = this.connectionError,
    ): HomeUiState = HomeUiState(
        shell = preserveIdentityOf(
            shell.copy(
                flavor = flavor,
                apiBaseUrl = apiBaseUrl,
                cookieStorageLabel = cookieStorageLabel,
                cookieStorageWarning = cookieStorageWarning,
                selectedTab = selectedTab,
                isCheckingConnection = isCheckingConnection,
                isConnected = isConnected,
                operationPresetCount = operationPresetCount,
                lastCheckedAt = lastCheckedAt,
                connectionError = connectionError,
            ),
            shell,
        ),
        workspace = preserveIdentityOf(
            workspace.copy(
                saveDestinationNote = saveDestinationNote,
                selection = selection,
                selectedFile = selectedFile,
                viewStatus = viewStatus,
                uploadProgress = uploadProgress,
                processingItems = processingItems,
                currentJob = currentJob,
                resultArtifacts = resultArtifacts,
                midiPipelineItems = midiPipelineItems,
                artifactTransfers = artifactTransfers,
                artifactBatchDownloads = artifactBatchDownloads,
                pendingFocusRequest = pendingFocusRequest,
                pendingShare = pendingShare,
                pendingOpen = pendingOpen,
                pendingOpenFolder = pendingOpenFolder,
                jobActionInProgress = jobActionInProgress,
                jobActionLabel = jobActionLabel,
                errorMessage = errorMessage,
                noticeMessage = noticeMessage,
            ),
            workspace,
        ),
        tasks = preserveIdentityOf(
            tasks.copy(
                recentJobs = recentJobs,
                historyJobs = historyJobs,
                identityScope = historyIdentityScope,
                searchQuery = historySearchQuery,
                statusFilter = historyStatusFilter,
                typeFilter = historyTypeFilter,
                isLoading = isLoadingHistory,
                isOpeningJob = isOpeningHistoryJob,
                openingJobId = openingHistoryJobId,
                actionLabel = historyActionLabel,
                error = historyError,
            ),
            tasks,
        ),
        mineState = preserveIdentityOf(mine, mineState),
        musicLibrary = preserveIdentityOf(musicSelector, musicLibrary),
        playback = preserveIdentityOf(playbackState, playback),
    )
}

/**
 * Returns previous when next equals it, otherwise next. Both results hold the same value, so the
 * state's content never changes; only which instance comes back does. A consumer that compares
 * sections by reference then sees an unchanged section as the same object. For data classes the
 * equality check walks every field, so its cost grows with the section's contents, such as long
 * job lists.
 */
private fun <T> preserveIdentityOf(next: T, previous: T): T {
  // On equal values previous wins, so a copy that changes nothing keeps handing back the original
  // instance. Two nulls also compare equal and yield null.
  return if (next == previous) previous else next
}
