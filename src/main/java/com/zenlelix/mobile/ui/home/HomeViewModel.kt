/*
 * Builds one HomeRuntime from the injected repositories, the analytics reporter, the build strings
 * and viewModelScope, and hands that same instance to five feature controllers, which never
 * receive each other directly. The screen reads uiState, which is the runtime's own flow, and
 * sends input through onAction, a dispatch table that maps each HomeAction to exactly one
 * controller call. Construction order matters: the runtime is created first, then the controllers,
 * and only then does init start the shell, mine and workspace controllers. onCleared closes the
 * runtime, and the nested Factory holds the dependencies so the ViewModel provider can build the
 * instance.
 */
package com.zenlelix.mobile.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zenlelix.mobile.analytics.AnalyticsReporter
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackController
import com.zenlelix.mobile.data.artifact.ArtifactRepository
import com.zenlelix.mobile.data.auth.WechatLoginRepository
import com.zenlelix.mobile.data.library.MediaLibraryRepository
import com.zenlelix.mobile.data.payment.MiniProgramPurchaseRepository
import com.zenlelix.mobile.data.payment.PaymentRepository
import com.zenlelix.mobile.data.repo.AuthRepository
import com.zenlelix.mobile.data.repo.ConnectivityRepository
import com.zenlelix.mobile.data.store.CurrentJobStore
import com.zenlelix.mobile.data.upload.FileImportRepository
import com.zenlelix.mobile.data.upload.UploadWorkRepository
import com.zenlelix.mobile.ui.library.MusicLibraryController
import com.zenlelix.mobile.ui.mine.MineController
import com.zenlelix.mobile.ui.tasks.TasksController
import com.zenlelix.mobile.ui.workspace.WorkspaceController
import com.zenlelix.mobile.ui.workspace.close
import kotlinx.coroutines.flow.StateFlow

// 首页状态入口，持有各 controller 并把 HomeAction 转发给具体业务入口。
class HomeViewModel internal constructor(
    connectivityRepository: ConnectivityRepository,
    fileImportRepository: FileImportRepository,
    mediaLibraryRepository: MediaLibraryRepository,
    uploadWorkRepository: UploadWorkRepository,
    currentJobStore: CurrentJobStore,
    artifactRepository: ArtifactRepository,
    artifactPlaybackController: ArtifactPlaybackController,
    authRepository: AuthRepository,
    wechatLoginRepository: WechatLoginRepository,
    paymentRepository: PaymentRepository,
    miniProgramPurchaseRepository: MiniProgramPurchaseRepository,
    analytics: AnalyticsReporter,
    flavor: String,
    apiBaseUrl: String,
    cookieStorageLabel: String,
    cookieStorageWarning: String?
) : ViewModel() {
    /**
     * Property initializers and init blocks run top to bottom, so the runtime must stay declared
     * above the controllers and the init block that use it. Passing viewModelScope ties any
     * coroutine launched in that scope to this ViewModel, because the scope is cancelled when the
     * ViewModel is cleared.
     */
    private val runtime = HomeRuntime(
        connectivityRepository = connectivityRepository,
        fileImportRepository = fileImportRepository,
        mediaLibraryRepository = mediaLibraryRepository,
        uploadWorkRepository = uploadWorkRepository,
        currentJobStore = currentJobStore,
        artifactRepository = artifactRepository,
        artifactPlaybackController = artifactPlaybackController,
        authRepository = authRepository,
        wechatLoginRepository = wechatLoginRepository,
        paymentRepository = paymentRepository,
        miniProgramPurchaseRepository = miniProgramPurchaseRepository,
        analytics = analytics,
        viewModelScope = viewModelScope,
        flavor = flavor,
        apiBaseUrl = apiBaseUrl,
        cookieStorageLabel = cookieStorageLabel,
        cookieStorageWarning = cookieStorageWarning
    )

    /**
     * All five controllers get the same runtime instance, so anything one of them needs from
     * another feature has to go through that shared object.
     */
    private val shell = HomeShellController(runtime)
    private val workspace = WorkspaceController(runtime)
    /**
     * Unlike shell, mine and workspace, the tasks controller is not started in init and only runs
     * code when an action reaches it.
     */
    private val tasks = TasksController(runtime)
    private val mine = MineController(runtime)
    /**
     * The music library controller is also not started in init, so it stays idle until an Open or
     * another MusicLibrary action arrives.
     */
    private val musicLibrary = MusicLibraryController(runtime)

    /**
     * This is the runtime's flow itself, not a copy, and it is exposed as a read-only StateFlow,
     * so only runtime and controller code can change what the screen sees.
     */
    val uiState: StateFlow<HomeUiState> = runtime.uiState

    /**
     * Runs once per ViewModel instance. Because the ViewModel is kept across configuration
     * changes, rotating the screen does not start the controllers a second time.
     */
    init {
        // Start order is shell, then mine, then workspace. Reordering these calls changes which
        // controller's startup reaches the shared runtime first.
        shell.start()
        mine.start()
        workspace.start()
    }

    /** Routes a presentation action to the matching controller entrypoint. */
    fun onAction(action: HomeAction) {
        // Object actions are matched by equality, and actions with a payload are matched with is,
        // so the smart cast can read their fields. For example, Tasks.Refresh(trackAnalytics =
        // false) becomes tasks.refresh(false).
        when (action) {
            // The action name and the method name differ here. RefreshConnection calls
            // refreshConnectivity.
            HomeAction.Shell.RefreshConnection -> shell.refreshConnectivity()
            is HomeAction.Shell.SelectTab -> shell.selectTab(action.tab)
            // Open and Close are paired, and the other MusicLibrary actions below go to the same
            // controller.
            HomeAction.MusicLibrary.Open -> musicLibrary.open()
            HomeAction.MusicLibrary.Close -> musicLibrary.close()
            is HomeAction.MusicLibrary.PermissionResult -> musicLibrary.onPermissionResult(action.granted)
            HomeAction.MusicLibrary.Refresh -> musicLibrary.refresh()
            is HomeAction.MusicLibrary.SelectSource -> musicLibrary.selectSource(action.source)
            is HomeAction.MusicLibrary.SelectFolder -> musicLibrary.selectFolder(action.path)
            is HomeAction.MusicLibrary.UpdateSearchQuery -> musicLibrary.updateSearchQuery(action.query)
            is HomeAction.MusicLibrary.SelectFile -> musicLibrary.selectFile(action.itemId)
            // ToggleSelectedView has no payload, but TogglePreview below needs the itemId of the
            // entry whose preview is toggled.
            HomeAction.MusicLibrary.ToggleSelectedView -> musicLibrary.toggleSelectedView()
            is HomeAction.MusicLibrary.TogglePreview -> musicLibrary.togglePreview(action.itemId)
            HomeAction.MusicLibrary.ConfirmFile -> musicLibrary.confirmFile()
            // OpenTasks is handled by the music library controller, not by the tasks controller.
            HomeAction.MusicLibrary.OpenTasks -> musicLibrary.openTasks()
            HomeAction.Mine.Refresh -> mine.refresh()
            // Login is routed to the WeChat login flow, the only login entry point this dispatch
            // reaches.
            HomeAction.Mine.Login -> mine.startWechatLogin()
            HomeAction.Mine.Logout -> mine.logout()
            is HomeAction.Mine.SelectPurchaseQuantity -> mine.selectPurchaseQuantity(action.quantity)
            // The purchase quantity arrives only with SelectPurchaseQuantity. Neither launch
            // action carries a quantity, so both purchase calls take no arguments.
            HomeAction.Mine.LaunchMiniProgramPurchase -> mine.launchMiniProgramPurchase()
            // The minute-package purchase is a separate entry point from the mini-program launch
            // above, and each has its own action.
            HomeAction.Mine.StartMinutePackagePurchase -> mine.startMinutePackagePurchase()
            is HomeAction.Tasks.Refresh -> tasks.refresh(action.trackAnalytics)
            is HomeAction.Tasks.UpdateSearchQuery -> tasks.updateSearchQuery(action.query)
            is HomeAction.Tasks.SelectStatusFilter -> tasks.selectStatusFilter(action.filter)
            is HomeAction.Tasks.SelectTypeFilter -> tasks.selectTypeFilter(action.filter)
            // ClearFilters takes no payload, while the status and type filters above are set one
            // at a time.
            HomeAction.Tasks.ClearFilters -> tasks.clearFilters()
            is HomeAction.Tasks.OpenJob -> tasks.openJob(action.jobId)
            is HomeAction.Tasks.ReprocessJob -> tasks.reprocessJob(action.jobId)
            is HomeAction.Workspace.SelectType -> workspace.selectType(action.type)
            is HomeAction.Workspace.SelectFeature -> workspace.selectFeature(action.featureId)
            is HomeAction.Workspace.SelectProMethod -> workspace.selectProMethod(action.methodId)
            is HomeAction.Workspace.SelectHarmonyMode -> workspace.selectHarmonyMode(action.mode)
            is HomeAction.Workspace.SelectMidiSourceMode -> workspace.selectMidiSourceMode(action.mode)
            is HomeAction.Workspace.ToggleMidiStem -> workspace.toggleMidiStem(action.stem)
            is HomeAction.Workspace.ImportFile -> workspace.importFile(action.uri, action.source)
            // Each Consume* action below is forwarded as is, with its payload if it has one. The
            // matching controller method decides what it clears.
            HomeAction.Workspace.ExplainChatImport -> workspace.explainChatImport()
            // StartUpload takes no arguments, so it works on whatever the workspace controller has
            // already imported.
            HomeAction.Workspace.StartUpload -> workspace.startUpload()
            // These workspace actions have no jobId and call the current-job methods.
            // Tasks.ReprocessJob above, by contrast, names its job explicitly.
            HomeAction.Workspace.CancelJob -> workspace.cancelCurrentJob()
            HomeAction.Workspace.ReprocessJob -> workspace.reprocessCurrentJob()
            // Reset calls resetWorkspace. Changing the name of either side only affects this
            // mapping line.
            HomeAction.Workspace.Reset -> workspace.resetWorkspace()
            // ConsumeNotice has no payload, unlike ConsumePendingFocus just below, which passes
            // the requestId being acknowledged.
            HomeAction.Workspace.ConsumeNotice -> workspace.consumeNotice()
            is HomeAction.Workspace.ConsumePendingFocus -> workspace.consumePendingFocusRequest(action.requestId)
            is HomeAction.Workspace.ToggleArtifactPlayback -> workspace.toggleArtifactPlayback(action.artifact)
            is HomeAction.Workspace.SeekArtifactPlayback -> workspace.seekArtifactPlayback(action.artifactId, action.positionMs)
            is HomeAction.Workspace.DownloadArtifact -> workspace.downloadArtifact(action.artifact)
            is HomeAction.Workspace.DownloadAllArtifacts -> workspace.downloadAllArtifacts(action.ownerId, action.artifacts, action.fromHistory)
            is HomeAction.Workspace.ShareArtifact -> workspace.shareArtifact(action.artifact)
            is HomeAction.Workspace.OpenArtifact -> workspace.openArtifact(action.artifact)
            is HomeAction.Workspace.RenameArtifact -> workspace.renameArtifact(action.artifact, action.requestedBasename)
            is HomeAction.Workspace.DeleteArtifact -> workspace.deleteArtifact(action.artifact)
            // Share, open and open-folder each pair a Consume action with a Report…LaunchFailure
            // action, so the UI can report back after it has handled the pending request.
            HomeAction.Workspace.ConsumePendingShare -> workspace.consumePendingShare()
            HomeAction.Workspace.ReportShareLaunchFailure -> workspace.reportShareLaunchFailure()
            HomeAction.Workspace.ConsumePendingOpen -> workspace.consumePendingOpen()
            HomeAction.Workspace.ReportOpenLaunchFailure -> workspace.reportOpenLaunchFailure()
            // OpenSavedFolder starts the open-folder request whose consume and failure actions
            // follow.
            HomeAction.Workspace.OpenSavedFolder -> workspace.openSavedFolder()
            HomeAction.Workspace.ConsumePendingOpenFolder -> workspace.consumePendingOpenFolder()
            HomeAction.Workspace.ReportOpenFolderLaunchFailure -> workspace.reportOpenFolderLaunchFailure()
        }
    }

    /** Forwards the app resume event to the mine controller. */
    fun onAppResumed() {
        // Of the five controllers, only mine is told about app resume.
        mine.onAppResumed()
    }

    /** Closes the runtime owned by this ViewModel. */
    override fun onCleared() {
        // The runtime is closed before super.onCleared. The close used here is imported from the
        // workspace package.
        runtime.close()
        super.onCleared()
    }

    /** Factory that passes the home dependencies into [HomeViewModel]. */
    class Factory internal constructor(
        private val connectivityRepository: ConnectivityRepository,
        private val fileImportRepository: FileImportRepository,
        private val mediaLibraryRepository: MediaLibraryRepository,
        private val uploadWorkRepository: UploadWorkRepository,
        private val currentJobStore: CurrentJobStore,
        private val artifactRepository: ArtifactRepository,
        private val artifactPlaybackController: ArtifactPlaybackController,
        private val authRepository: AuthRepository,
        private val wechatLoginRepository: WechatLoginRepository,
        private val paymentRepository: PaymentRepository,
        private val miniProgramPurchaseRepository: MiniProgramPurchaseRepository,
        private val analytics: AnalyticsReporter,
        private val flavor: String,
        private val apiBaseUrl: String,
        private val cookieStorageLabel: String,
        private val cookieStorageWarning: String?
    ) : ViewModelProvider.Factory {
        /**
         * The cast cannot be checked because T is erased at runtime. modelClass is never read, so
         * this factory builds a HomeViewModel whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each call builds a new instance from the same held dependencies. The ViewModel
            // provider caches the result per owner, so this normally runs once per owner.
            return HomeViewModel(
                connectivityRepository = connectivityRepository,
                fileImportRepository = fileImportRepository,
                mediaLibraryRepository = mediaLibraryRepository,
                uploadWorkRepository = uploadWorkRepository,
                currentJobStore = currentJobStore,
                artifactRepository = artifactRepository,
                artifactPlaybackController = artifactPlaybackController,
                authRepository = authRepository,
                wechatLoginRepository = wechatLoginRepository,
                paymentRepository = paymentRepository,
                miniProgramPurchaseRepository = miniProgramPurchaseRepository,
                analytics = analytics,
                flavor = flavor,
                apiBaseUrl = apiBaseUrl,
                cookieStorageLabel = cookieStorageLabel,
                cookieStorageWarning = cookieStorageWarning
            ) as T
        }
    }
}
