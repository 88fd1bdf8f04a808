/*
 * Compose previews that render HomeScreen at several font scales, widths, tabs and result states,
 * all through the shared HomeScreenPreviewContent. Most previews pass only a task selection, tab,
 * history list or MineUiState, and the shared function builds a full HomeUiState around them with
 * fixed environment, auth and upload text. The results preview instead hands over a complete
 * HomeUiState through stateOverride, which skips that construction entirely. The shared function
 * wraps the screen in ZenlelixTheme and forwards a subset of HomeAction values to optional
 * callbacks. previewArtifact and previewSelectedFile supply sample output artifacts and an
 * imported file.
 */
package com.zenlelix.mobile.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.FeatureId
import com.zenlelix.mobile.data.catalog.HarmonyMode
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.ProMethodId
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.data.upload.FileImportSource
import com.zenlelix.mobile.data.upload.ImportedFile
import com.zenlelix.mobile.ui.mine.MineUiState
import com.zenlelix.mobile.ui.theme.ZenlelixTheme
import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import com.zenlelix.mobile.ui.workspace.ProcessingItemUi
import com.zenlelix.mobile.ui.workspace.SelectedFileUi
import java.io.File

/**
 * The font-scale previews share the same 360x760 canvas and background, so only fontScale and the
 * task selection differ between them.
 */
@Preview(name = "字号 100%", fontScale = 1f, widthDp = 360, heightDp = 760, showBackground = true, backgroundColor = 0xFFF8FAFC)
@Composable
fun HomeScreenPreviewFontScale100() {
    HomeScreenPreviewContent()
}

/**
 * Selecting Midi makes HomeTaskCatalog return that feature's track list, which becomes the
 * processing rows rendered at 130%.
 */
@Preview(name = "字号 130%", fontScale = 1.3f, widthDp = 360, heightDp = 760, showBackground = true, backgroundColor = 0xFFF8FAFC)
@Composable
fun HomeScreenPreviewFontScale130() {
    HomeScreenPreviewContent(
        selection = HomeTaskSelection(
            featureId = FeatureId.Midi,
        ),
    )
}

/**
 * Exercises the Pro path, where a method (Harmony) and a harmony mode (Extract) are both set on
 * the selection.
 */
@Preview(name = "字号 160%", fontScale = 1.6f, widthDp = 360, heightDp = 760, showBackground = true, backgroundColor = 0xFFF8FAFC)
@Composable
fun HomeScreenPreviewFontScale160() {
    HomeScreenPreviewContent(
        selection = HomeTaskSelection(
            featureId = FeatureId.Pro,
            proMethodId = ProMethodId.Harmony,
            harmonyMode = HarmonyMode.Extract,
        ),
    )
}

/**
 * At the largest scale the Midi feature is combined with the SingleStem local source mode, so both
 * the feature and a source-mode choice feed the catalog lookup.
 */
@Preview(name = "字号 200%", fontScale = 2f, widthDp = 360, heightDp = 760, showBackground = true, backgroundColor = 0xFFF8FAFC)
@Composable
fun HomeScreenPreviewFontScale200() {
    HomeScreenPreviewContent(
        selection = HomeTaskSelection(
            featureId = FeatureId.Midi,
            localSourceMode = MidiSourceMode.SingleStem,
        ),
    )
}

@Preview(name = "任务列表", widthDp = 360, heightDp = 760, showBackground = true, backgroundColor = 0xFFF8FAFC)
@Composable
fun HomeScreenPreviewTasks() {
    // previewArtifact cuts the id after its last dash, so both artifacts get jobId "job-1",
    // matching the first history entry below.
    val artifacts = listOf(
        previewArtifact(id = "job-1-vocals", label = "人声", filename = "晴天-人声.wav"),
        previewArtifact(id = "job-1-music", label = "背景乐", filename = "晴天-背景乐.wav"),
    )
    // The two entries contrast a finished job with artifacts and uploaded audio against a queued
    // job with numericId false and no artifacts.
    HomeScreenPreviewContent(
        tab = HomeTab.Tasks,
        list = listOf(
            HistoryJobUi(
                id = "job-1",
                title = "晴天-人声分离.mp3",
                meta = "音轨分离 · 2.0 MB · 1 分 05 秒 · 2026-07-03 10:00",
                statusLabel = "已完成",
                statusTone = HistoryStatusTone.Success,
                numericId = true,
                outputArtifacts = artifacts,
                isUploadedAudio = true,
            ),
            HistoryJobUi(
                id = "job-2",
                title = "live-recording.wav",
                meta = "音频清理 · 8.1 MB · 排队中",
                statusLabel = "排队中",
                statusTone = HistoryStatusTone.Queued,
                numericId = false,
            ),
        ),
    )
}

@Preview(
    name = "结果完成+伴奏位移+波形",
    widthDp = 360,
    heightDp = 760,
    showBackground = true,
    backgroundColor = 0xFFF8FAFC,
)
@Composable
fun HomeScreenPreviewResults() {
    val artifacts = listOf(
        previewArtifact(id = "job-preview-vocals", label = "人声", filename = "关山酒-人声.wav"),
        previewArtifact(id = "job-preview-music", label = "背景乐", filename = "关山酒-背景乐.wav"),
    )
    val selectedFile = previewSelectedFile()
    // Because stateOverride is non-null, the selection, tab and list defaults are never used. The
    // Done view with no processing items and a succeeded job drives the results layout.
    HomeScreenPreviewContent(
        stateOverride = HomeUiState(
            environmentLabel = "prod",
            apiBaseUrl = "https://app.example",
            authStatus = "加密持久化已启用",
            authError = null,
            uploadMessage = "下载的文件将保存到 内部存储/Download/声盒。",
            selectedFile = selectedFile,
            view = HomeViewStatus.Done,
            processingItems = emptyList(),
            job = JobDto(
                id = "job-preview",
                capability = "separate",
                status = "succeeded",
                requestFilename = "关山酒.mp3",
            ),
            outputArtifacts = artifacts,
            mine = MinePresentation.fallback(),
        ),
    )
}

@Preview(
    name = "我的",
    widthDp = 360,
    heightDp = 760,
    showBackground = true,
    backgroundColor = 0xFFF8FAFC,
)
@Composable
fun HomeScreenPreviewMine() {
    // Only the Mine tab and its MineUiState are set, so the selection stays at its default and its
    // catalog tracks still fill processingItems.
    HomeScreenPreviewContent(
        tab = HomeTab.Mine,
        state = MineUiState(
            dailyTaskLimit = 1,
            dailyTaskHint = "游客每日 1 次",
            uploadLimitMb = 10,
        ),
    )
}

/**
 * A 900x600 canvas checks the wide layout with the Midi selection.
 */
@Preview(name = "展开态宽屏", widthDp = 900, heightDp = 600, showBackground = true, backgroundColor = 0xFFF8FAFC)
@Composable
fun HomeScreenPreviewWide() {
    HomeScreenPreviewContent(
        selection = HomeTaskSelection(
            featureId = FeatureId.Midi,
        ),
    )
}

/**
 * Every callback defaults to a no-op, so a preview passes only the handlers it wants to observe.
 */
@Composable
fun HomeScreenPreviewContent(
    selection: HomeTaskSelection = HomeTaskSelection(),
    tab: HomeTab = HomeTab.Home,
    list: List<HistoryJobUi> = emptyList(),
    state: MineUiState = MinePresentation.fallback(),
    onTaskTypeSelected: (HomeTaskType) -> Unit = {},
    onHistoryJobOpen: (String) -> Unit = {},
    onReprocessJob: () -> Unit = {},
    onArtifactRename: (ResultArtifactUi, String) -> Unit = { _, _ -> },
    onArtifactDelete: (ResultArtifactUi) -> Unit = {},
    onMusicFileSelected: (String) -> Unit = {},
    onMusicSelectedViewToggle: () -> Unit = {},
    onMusicFileConfirm: () -> Unit = {},
    stateOverride: HomeUiState? = null,
) {
    ZenlelixTheme {
        // When no override is given, the catalog config for the selection supplies the track names
        // that become the processing list.
        val uiState = stateOverride ?: run {
            val tracks = HomeTaskCatalog.config(selection).tracks
            HomeUiState(
                environmentLabel = "prod",
                apiBaseUrl = "https://app.example",
                authStatus = "加密持久化已启用",
                authError = null,
                uploadMessage = "下载的文件将保存到 内部存储/Download/声盒。",
                activeTab = tab,
                selection = selection,
                processingItems = tracks.mapIndexed { index, track ->
                    ProcessingItemUi(
                        id = "$index-$track",
                        label = track,
                        progress = 2,
                        stateLabel = "等待上传",
                    )
                },
                mine = state,
                notificationsEnabled = true,
                fontScale = 8,
                historyJobs = list,
                updateProgressText = "2026-07-03 12:00:00",
            )
        }
        // Actions are matched by type. Parameterised actions use `is` and unpack their fields.
        HomeScreen(
            state = uiState,
            onAction = { action ->
            when (action) {
                is HomeAction.Workspace.SelectType -> onTaskTypeSelected(action.type)
                // Object actions such as ReprocessJob are matched by equality. The else branch
                // drops every action without a callback here, so the when stays exhaustive.
                HomeAction.Workspace.ReprocessJob -> onReprocessJob()
                is HomeAction.Tasks.OpenJob -> onHistoryJobOpen(action.jobId)
                is HomeAction.Workspace.RenameArtifact -> onArtifactRename(action.artifact, action.requestedBasename)
                is HomeAction.Workspace.DeleteArtifact -> onArtifactDelete(action.artifact)
                is HomeAction.MusicLibrary.SelectFile -> onMusicFileSelected(action.itemId)
                HomeAction.MusicLibrary.ToggleSelectedView -> onMusicSelectedViewToggle()
                HomeAction.MusicLibrary.ConfirmFile -> onMusicFileConfirm()
                else -> Unit
            }
            },
        )
    }
}

/**
 * jobId is derived with substringBeforeLast('-'). For example, "job-preview-vocals" gives
 * "job-preview", the id of the JobDto in the results preview. An id with no dash is kept whole.
 * isMidi chooses the metadata text, and relativeUrl is built from the filename.
 */
fun previewArtifact(
    id: String,
    label: String,
    filename: String,
    isMidi: Boolean = false,
): ResultArtifactUi =
    ResultArtifactUi(
        id = id,
        jobId = id.substringBeforeLast('-'),
        label = label,
        filename = filename,
        displayName = filename,
        basename = filename,
        metadata = if (isMidi) "MIDI 文件 · 1.2 MB" else "音频文件 · 8.9 MB",
        relativeUrl = "/jobs/preview/artifacts/$filename",
        isMidi = isMidi,
    )

/**
 * The metadata text is fixed but agrees with the fields: 8,960,000 bytes divided by 1,048,576 is
 * about 8.5 MB, and 234 seconds is 3 min 54 s.
 */
fun previewSelectedFile(): SelectedFileUi =
    SelectedFileUi(
        file = ImportedFile(
            file = File("/tmp/关山酒.mp3"),
            displayName = "关山酒.mp3",
            sizeBytes = 8_960_000L,
            mime = "audio/mpeg",
            durationSeconds = 234.0,
            source = FileImportSource.LocalFile,
        ),
        displayName = "关山酒.mp3",
        metadata = "8.5 MB · 3 分 54 秒 · 本地文件 · 人声分离",
    )
