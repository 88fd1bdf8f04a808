/*
 * Draws the app's main screen. When the music selector is visible it shows only the full-screen
 * library; otherwise it shows a Scaffold with a header, a bottom tab bar and a scrolling body for
 * the Home, Tasks or Mine tab. Every user gesture becomes a HomeAction passed to onAction, so the
 * screen keeps no business state of its own. One-shot side effects arrive as pending requests in
 * HomeUiState: focus scrolling, sharing, opening a file and opening the downloads folder. Each is
 * handled in a LaunchedEffect keyed by its requestId and is then acknowledged with a matching
 * Consume action. launchDocumentPicker and canResolveExternalActivity support the picker and
 * intent launches.
 */
package com.zenlelix.mobile.ui.home

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlelix.mobile.data.upload.FileImportSource
import com.zenlelix.mobile.ui.library.MusicLibraryScreen
import com.zenlelix.mobile.ui.mine.MineScreen
import com.zenlelix.mobile.ui.tasks.HistoryScreen
import com.zenlelix.mobile.ui.theme.appCanvas
import com.zenlelix.mobile.ui.workspace.HomeFocusTarget
import com.zenlelix.mobile.ui.workspace.QuotaStrip
import com.zenlelix.mobile.ui.workspace.StepPanel
import kotlinx.coroutines.delay

/**
 * Stateless screen that reads state and reports actions. While the library is shown the function
 * returns early, so nothing below is composed: the scroll states are dropped and recreated when
 * the library closes, and pending effects run only once the tab layout is composed again.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    state: HomeUiState,
    onAction: (HomeAction) -> Unit,
) {
    val context = LocalContext.current
    // Records which picker the user opened so the shared document result can be tagged.
    // launchDocumentPicker writes it before launching and the result callback reads it.
    val libraryImportSource = remember { mutableStateOf(FileImportSource.LocalFile) }
    // OpenDocument returns null when the user cancels, in which case nothing is dispatched.
    val openDocumentLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            uri?.let {
                // The library is closed before the import is dispatched, so the workspace handles
                // the file with the selector already dismissed.
                onAction(HomeAction.MusicLibrary.Close)
                onAction(
                    HomeAction.Workspace.ImportFile(
                        uri = it,
                        source = libraryImportSource.value,
                    ),
                )
            }
        }
    // API 33 (Tiramisu) and later use the media-specific audio permission; older releases use the
    // general storage read permission.
    val audioPermission =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    // The grant result goes back to the state holder as a plain boolean; this screen does not
    // decide what a denial shows.
    val audioPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onAction(HomeAction.MusicLibrary.PermissionResult(granted))
        }

    // The library replaces the whole shell rather than drawing over it.
    if (state.musicSelector.isVisible) {
        // Composed only in this branch, so Back closes the library instead of leaving the screen.
        BackHandler { onAction(HomeAction.MusicLibrary.Close) }
        // The task badge uses the larger of the two job lists. With 3 history jobs and 5 recent
        // jobs it shows 5.
        MusicLibraryScreen(
            state = state.musicSelector,
            playback = state.playbackState,
            taskCount = maxOf(state.historyJobs.size, state.recentJobs.size),
            onBack = { onAction(HomeAction.MusicLibrary.Close) },
            onRequestPermission = {
                audioPermissionLauncher.launch(audioPermission)
            },
            onRefresh = { onAction(HomeAction.MusicLibrary.Refresh) },
            onSourceSelected = { onAction(HomeAction.MusicLibrary.SelectSource(it)) },
            onFolderSelected = { onAction(HomeAction.MusicLibrary.SelectFolder(it)) },
            onSearchQueryChange = { onAction(HomeAction.MusicLibrary.UpdateSearchQuery(it)) },
            onFileSelected = { onAction(HomeAction.MusicLibrary.SelectFile(it)) },
            onSelectedViewToggle = { onAction(HomeAction.MusicLibrary.ToggleSelectedView) },
            onFilePreview = { onAction(HomeAction.MusicLibrary.TogglePreview(it)) },
            onConfirm = { onAction(HomeAction.MusicLibrary.ConfirmFile) },
            onOpenTasks = { onAction(HomeAction.MusicLibrary.OpenTasks) },
            onImportFile = {
                launchDocumentPicker(
                    launcher = openDocumentLauncher,
                    source = libraryImportSource,
                    importSource = FileImportSource.LocalFile,
                )
            },
            onOpenAlbum = {
                launchDocumentPicker(
                    launcher = openDocumentLauncher,
                    source = libraryImportSource,
                    importSource = FileImportSource.Album,
                    mimeTypes = arrayOf("video/*"),
                )
            },
            onOpenFolder = {
                launchDocumentPicker(
                    launcher = openDocumentLauncher,
                    source = libraryImportSource,
                    importSource = FileImportSource.LocalFile,
                )
            },
        )
        // Skips the tab layout and all the effects below while the library is open.
        return
    }

    // Also supplies autoMoveFocus, which the focus effect checks.
    val layout = rememberHomeResponsiveLayout()
    // There is one scroll state per tab, so switching tabs keeps each tab's position. For example,
    // Tasks scrolled halfway stays halfway after a visit to Mine.
    val homeScrollState = rememberScrollState()
    val historyScrollState = rememberScrollState()
    val mineScrollState = rememberScrollState()
    val scrollState =
        when (state.selectedTab) {
            HomeTab.Home -> homeScrollState
            HomeTab.Tasks -> historyScrollState
            HomeTab.Mine -> mineScrollState
        }
    // The action-area requester is attached to the step 2 panel. The processing and results
    // requesters are passed into HomeImportStep, which attaches them inside that step.
    val actionAreaBringRequester = remember { BringIntoViewRequester() }
    val processingBringRequester = remember { BringIntoViewRequester() }
    val resultsBringRequester = remember { BringIntoViewRequester() }

    // The effect is keyed by requestId, so a new request relaunches it even when the target is the
    // same as last time. A null request returns at once.
    LaunchedEffect(state.pendingFocusRequest?.requestId) {
        val request = state.pendingFocusRequest ?: return@LaunchedEffect
        // When the layout turns off automatic focus moves, the request is still consumed so it
        // does not stay pending.
        if (!layout.autoMoveFocus) {
            onAction(HomeAction.Workspace.ConsumePendingFocus(request.requestId))
            return@LaunchedEffect
        }

        when (request.target) {
            HomeFocusTarget.ActionArea -> actionAreaBringRequester.bringIntoView()
            HomeFocusTarget.Processing -> processingBringRequester.bringIntoView()
            HomeFocusTarget.Results -> resultsBringRequester.bringIntoView()
        }
        // The processing panel may still be growing; scroll to it once more after a short pause.
        if (request.target == HomeFocusTarget.Processing) {
            delay(120)
            processingBringRequester.bringIntoView()
        }
        // Acknowledges the request only after scrolling. If the effect is cancelled earlier, for
        // example by a new requestId, this line is not reached for that request.
        onAction(HomeAction.Workspace.ConsumePendingFocus(request.requestId))
    }

    // Builds a send intent for the result. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
    // read the content URI given as the stream extra.
    LaunchedEffect(state.pendingShare?.requestId) {
        val pendingShare = state.pendingShare ?: return@LaunchedEffect
        val sendIntent =
            Intent(Intent.ACTION_SEND)
                .setType(pendingShare.mimeType)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(pendingShare.uri))
                .putExtra(Intent.EXTRA_TITLE, pendingShare.filename)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Launches only when another app can take the intent. runCatching turns any exception from
        // startActivity into the same failure report as the no-handler case.
        if (sendIntent.canResolveExternalActivity(context)) {
            runCatching {
                context.startActivity(
                    Intent.createChooser(sendIntent, "分享结果文件"),
                )
            }.onFailure {
                onAction(HomeAction.Workspace.ReportShareLaunchFailure)
            }
        } else {
            onAction(HomeAction.Workspace.ReportShareLaunchFailure)
        }
        // Consumed whether the launch worked or failed, so one request never opens the chooser
        // twice.
        onAction(HomeAction.Workspace.ConsumePendingShare)
    }

    // Asks another app to view the file, using both the URI and the MIME type so handlers match on
    // type.
    LaunchedEffect(state.pendingOpen?.requestId) {
        val pendingOpen = state.pendingOpen ?: return@LaunchedEffect
        val openIntent =
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(pendingOpen.uri), pendingOpen.mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Uses the same pattern as sharing: a resolve check, then a guarded launch, with both
        // failure paths reporting the same action.
        if (openIntent.canResolveExternalActivity(context)) {
            runCatching {
                context.startActivity(
                    Intent.createChooser(openIntent, "打开结果文件"),
                )
            }.onFailure {
                onAction(HomeAction.Workspace.ReportOpenLaunchFailure)
            }
        } else {
            onAction(HomeAction.Workspace.ReportOpenLaunchFailure)
        }
        // Always consumed after a single attempt.
        onAction(HomeAction.Workspace.ConsumePendingOpen)
    }

    // The pending request acts only as a trigger; none of its fields are read. The intent opens
    // the system downloads view.
    LaunchedEffect(state.pendingOpenFolder?.requestId) {
        val pendingOpenFolder = state.pendingOpenFolder ?: return@LaunchedEffect
        val folderIntent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)

        // The downloads view is started directly, without a chooser, unlike the share and open
        // intents.
        if (folderIntent.canResolveExternalActivity(context)) {
            runCatching {
                context.startActivity(folderIntent)
            }.onFailure {
                onAction(HomeAction.Workspace.ReportOpenFolderLaunchFailure)
            }
        } else {
            onAction(HomeAction.Workspace.ReportOpenFolderLaunchFailure)
        }

        // Consumed after a single attempt, whatever its outcome.
        onAction(HomeAction.Workspace.ConsumePendingOpenFolder)
    }

    // The headers and the bottom bar pad for the system bars themselves (their backgrounds reach
    // behind them), so the Scaffold passes no window insets on to its content.
    Scaffold(
        containerColor = appCanvas,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            BottomNav(
                activeTab = state.selectedTab,
                layout = layout,
                onTabSelected = { onAction(HomeAction.Shell.SelectTab(it)) },
            )
        },
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Mine has its own header. The other tabs show the brand header, whose mine entry
            // switches to the Mine tab.
            if (state.selectedTab == HomeTab.Mine) {
                MineHeader()
            } else {
                BrandHeader(
                    isAuthenticated = state.mine.isAuthenticated,
                    onOpenMine = { onAction(HomeAction.Shell.SelectTab(HomeTab.Mine)) },
                )
            }

            // weight(1f) makes this column fill the height between the header and the bottom bar,
            // so only the body scrolls, using the current tab's scroll state.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .verticalScroll(scrollState)
                        .padding(horizontal = 16.dp)
                        .padding(top = 12.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                when (state.selectedTab) {
                    HomeTab.Home -> {
                        // The quota strip reads only the account section of the state.
                        QuotaStrip(state.mine)
                        // Step 1 routes the type, harmony mode, MIDI source and MIDI stem choices
                        // straight to workspace actions.
                        StepPanel(
                            index = "1",
                            title = "选择分离类型",
                            content = {
                                HomeTypeStep(
                                    state = state,
                                    layout = layout,
                                    onSelectType = { onAction(HomeAction.Workspace.SelectType(it)) },
                                    onSelectHarmonyMode = {
                                        onAction(HomeAction.Workspace.SelectHarmonyMode(it))
                                    },
                                    onSelectMidiSourceMode = {
                                        onAction(HomeAction.Workspace.SelectMidiSourceMode(it))
                                    },
                                    onToggleMidiStem = {
                                        onAction(HomeAction.Workspace.ToggleMidiStem(it))
                                    },
                                )
                            },
                        )
                        // The action-area requester sits on the whole step 2 panel, so an
                        // ActionArea focus request scrolls the entire import panel into view.
                        StepPanel(
                            index = "2",
                            title = "导入文件分离",
                            modifier = Modifier.bringIntoViewRequester(actionAreaBringRequester),
                            content = {
                                HomeImportStep(
                                    state = state,
                                    onOpenMusicLibrary = { onAction(HomeAction.MusicLibrary.Open) },
                                    layout = layout,
                                    processingBringRequester = processingBringRequester,
                                    onStartUpload = { onAction(HomeAction.Workspace.StartUpload) },
                                    onCancelJob = { onAction(HomeAction.Workspace.CancelJob) },
                                    onReset = { onAction(HomeAction.Workspace.Reset) },
                                    resultsBringRequester = resultsBringRequester,
                                    onTogglePlayback = { onAction(HomeAction.Workspace.ToggleArtifactPlayback(it)) },
                                    onSeekPlayback = { artifactId, positionMs ->
                                        onAction(HomeAction.Workspace.SeekArtifactPlayback(artifactId, positionMs))
                                    },
                                    onDownloadArtifact = { onAction(HomeAction.Workspace.DownloadArtifact(it)) },
                                    onDownloadAll = { ownerId, artifacts, isHistory ->
                                        onAction(HomeAction.Workspace.DownloadAllArtifacts(ownerId, artifacts, isHistory))
                                    },
                                    onShareArtifact = { onAction(HomeAction.Workspace.ShareArtifact(it)) },
                                    onOpenArtifact = { onAction(HomeAction.Workspace.OpenArtifact(it)) },
                                    onRenameFile = { artifact, filename ->
                                        onAction(HomeAction.Workspace.RenameArtifact(artifact, filename))
                                    },
                                    onDeleteFile = { onAction(HomeAction.Workspace.DeleteArtifact(it)) },
                                    onOpenDownloadDir = { onAction(HomeAction.Workspace.OpenSavedFolder) },
                                    onReprocess = { onAction(HomeAction.Workspace.ReprocessJob) },
                                )
                            },
                        )
                    }

                    // The history screen reuses the workspace artifact actions. Its batch download
                    // always passes true as the third flag, while the home step passes through
                    // whatever flag it is given.
                    HomeTab.Tasks -> {
                        HistoryScreen(
                            state = state,
                            layout = layout,
                            onRefresh = { onAction(HomeAction.Tasks.Refresh()) },
                            onOpenJob = { onAction(HomeAction.Tasks.OpenJob(it)) },
                            onReprocessJob = { onAction(HomeAction.Tasks.ReprocessJob(it)) },
                            onArtifactDownload = { onAction(HomeAction.Workspace.DownloadArtifact(it)) },
                            onArtifactBatchDownload = { ownerId, artifacts ->
                                onAction(HomeAction.Workspace.DownloadAllArtifacts(ownerId, artifacts, true))
                            },
                            onArtifactShare = { onAction(HomeAction.Workspace.ShareArtifact(it)) },
                            onArtifactOpen = { onAction(HomeAction.Workspace.OpenArtifact(it)) },
                            onArtifactRename = { artifact, filename ->
                                onAction(HomeAction.Workspace.RenameArtifact(artifact, filename))
                            },
                            onArtifactDelete = { onAction(HomeAction.Workspace.DeleteArtifact(it)) },
                            onArtifactPlaybackToggle = { onAction(HomeAction.Workspace.ToggleArtifactPlayback(it)) },
                            onArtifactPlaybackSeek = { artifactId, positionMs ->
                                onAction(HomeAction.Workspace.SeekArtifactPlayback(artifactId, positionMs))
                            },
                            onOpenSavedFolder = { onAction(HomeAction.Workspace.OpenSavedFolder) },
                            onSearchQueryChange = { onAction(HomeAction.Tasks.UpdateSearchQuery(it)) },
                            onStatusFilterSelected = { onAction(HomeAction.Tasks.SelectStatusFilter(it)) },
                            onTypeFilterSelected = { onAction(HomeAction.Tasks.SelectTypeFilter(it)) },
                            onFiltersClear = { onAction(HomeAction.Tasks.ClearFilters) },
                        )
                    }

                    // The account tab maps refresh, login, logout and mini-program purchase to
                    // Mine actions.
                    HomeTab.Mine -> {
                        MineScreen(
                            state = state,
                            layout = layout,
                            onRefresh = { onAction(HomeAction.Mine.Refresh) },
                            onLogin = { onAction(HomeAction.Mine.Login) },
                            onLogout = { onAction(HomeAction.Mine.Logout) },
                            onMiniProgramPurchase = { onAction(HomeAction.Mine.LaunchMiniProgramPurchase) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared corner shapes: 24dp for outer panels and 16dp for inner elements.
 */
val panelShape = RoundedCornerShape(24.dp)
val innerShape = RoundedCornerShape(16.dp)

/**
 * The source must be set before launching, because the OpenDocument callback reads it when the
 * result returns. By default the picker offers audio, video and generic binary files, and the
 * album button narrows this to video only.
 */
private fun launchDocumentPicker(
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    source: MutableState<FileImportSource>,
    importSource: FileImportSource,
    mimeTypes: Array<String> = arrayOf("audio/*", "video/*", "application/octet-stream"),
) {
    source.value = importSource
    launcher.launch(mimeTypes)
}

// True when an app other than this one can handle the intent.
fun Intent.canResolveExternalActivity(context: Context): Boolean {
    // API 33 and later take flags as a ResolveInfoFlags object; older releases use the deprecated
    // int overload. MATCH_DEFAULT_ONLY keeps only activities that accept the default category,
    // which is what an implicit startActivity matches.
    val resolveInfos =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.queryIntentActivities(
                this,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.queryIntentActivities(
                this,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
        }
    // Matches an entry only if its package name is present and differs from this app's. An empty
    // list, or a list naming only this app, gives false, and the callers then report a launch
    // failure.
    return resolveInfos.any {
        it.activityInfo?.packageName != null &&
            it.activityInfo.packageName != context.packageName
    }
}
