/*
 * Renders the second home step as one Compose column whose sections switch on
 * HomeUiState.viewStatus. HomeImportStep builds a HomeStepPanel from its arguments and calls the
 * panel's Content inside the caller's ColumnScope. Content draws, in a fixed order: the empty
 * picker prompt, the selected-file row, status messages, the processing card, the action buttons
 * and the created-job panel, and once the status is Done, the results panel and rebuild button.
 * The panel keeps no state of its own; it reads every value from the state it is given and sends
 * every user action out through its callbacks. Two BringIntoViewRequesters are attached to the
 * processing card and the results box, so the caller can scroll either into view.
 */
package com.zenlelix.mobile.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.mobile.R
import com.zenlelix.mobile.data.catalog.MediaInputPolicy
import com.zenlelix.mobile.data.catalog.ProductJobPolicy
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.ui.workspace.CreatedJobPanel
import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import com.zenlelix.mobile.ui.workspace.RebuildTaskButton
import com.zenlelix.mobile.ui.workspace.ResultsPanel
import com.zenlelix.mobile.ui.workspace.SelectedFileRow
import com.zenlelix.mobile.ui.workspace.StatusMessages
import com.zenlelix.mobile.ui.workspace.isSelectionLocked
import com.zenlelix.mobile.ui.theme.slate100
import com.zenlelix.mobile.ui.theme.slate50
import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white

/**
 * HomeImportStep creates a new instance on every composition without remember, so the fields
 * always hold the state and callbacks of the current pass.
 */
@OptIn(ExperimentalFoundationApi::class)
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
    /**
     * Content is declared on ColumnScope so the AnimatedVisibility calls use the column overload
     * and each section stacks in the caller's column.
     */
    @Composable
    fun ColumnScope.Content() {
        // The prompt appears only while there is neither a file nor a job. Once either exists, the
        // row below takes its place.
        AnimatedVisibility(
            visible = state.selectedFile == null && state.currentJob == null,
        ) {
            MusicSelectorPrompt(
                state = state,
                onMusicSelectorOpen = onMusicSelectorOpen,
            )
        }
        // The row is drawn only when from returns a non-null presentation. Importing is tested on
        // top of isSelectionLocked, matching the idle rule in JobActionButtons, so the file cannot
        // be swapped mid-import.
        HomeSourceFilePresentation.from(
            state.selectedFile,
            state.currentJob,
            state.taskConfig.label,
        )?.let { ui ->
            SelectedFileRow(
                file = ui,
                canChangeFile = !isSelectionLocked(state.viewStatus) &&
                    state.viewStatus != HomeViewStatus.Importing,
                responsiveLayout = responsiveLayout,
                onMusicSelectorOpen = onMusicSelectorOpen,
            )
        }

        // Messages are drawn unconditionally, between the file row and the progress card.
        StatusMessages(state = state)
        // Because && binds tighter than ||, Error shows the card only when a job exists. For
        // example, Error with currentJob null evaluates to false and hides it.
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
        // On Done the action buttons give way to the results panel and the rebuild button below.
        AnimatedVisibility(visible = state.viewStatus != HomeViewStatus.Done) {
            JobActionButtons(
                state = state,
                onStartUpload = onStartUpload,
                responsiveLayout = responsiveLayout,
                onCancelJob = onCancelJob,
                onResetWorkspace = onResetWorkspace,
            )
        }
        // This section is a plain if rather than AnimatedVisibility, so the job panel appears and
        // disappears without animation. It also needs a current job.
        if (state.viewStatus != HomeViewStatus.Done) {
            state.currentJob?.let { job ->
                CreatedJobPanel(state = state, jobLabel = ProductJobPolicy.operationLabel(job))
            }
        }

        AnimatedVisibility(visible = state.viewStatus == HomeViewStatus.Done) {
            // The requester sits on this Box, so it is only laid out while the status is Done and
            // the results are composed.
            Box(modifier = Modifier.bringIntoViewRequester(resultsRequester)) {
                val job = state.currentJob
                // Without a job, ownerId falls back to the literal owner key and batchDownload is
                // null, because the batch map is looked up by job id only. The batch callback
                // adapts ResultsPanel's two arguments and always passes false as the third.
                ResultsPanel(
                    ownerId = job?.id ?: "workspace",
                    artifacts = state.resultArtifacts,
                    transfers = state.artifactTransfers,
                    batchDownload = job?.id?.let { state.artifactBatchDownloads[it] },
                    playbackState = state.playbackState,
                    saveDestinationNote = state.saveDestinationNote,
                    layout = responsiveLayout,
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
        // This is a separate block with the same condition, so the rebuild button always sits
        // below the results box.
        AnimatedVisibility(visible = state.viewStatus == HomeViewStatus.Done) {
            RebuildTaskButton(
                state = state,
                onReprocessJob = onReprocessJob,
            )
        }
    }
}

/**
 * Step 2 of the home tab. The body is [HomeStepPanel]; this call binds HomeScreen's argument
 * names to the panel's constructor, in the same order.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.HomeImportStep(
    state: HomeUiState,
    onOpenMusicLibrary: () -> Unit,
    layout: HomeResponsiveLayout,
    processingBringRequester: BringIntoViewRequester,
    onStartUpload: () -> Unit,
    onCancelJob: () -> Unit,
    onReset: () -> Unit,
    resultsBringRequester: BringIntoViewRequester,
    onTogglePlayback: (ResultArtifactUi) -> Unit,
    onSeekPlayback: (String, Long) -> Unit,
    onDownloadArtifact: (ResultArtifactUi) -> Unit,
    onDownloadAll: (String, List<ResultArtifactUi>, Boolean) -> Unit,
    onShareArtifact: (ResultArtifactUi) -> Unit,
    onOpenArtifact: (ResultArtifactUi) -> Unit,
    onRenameFile: (ResultArtifactUi, String) -> Unit,
    onDeleteFile: (ResultArtifactUi) -> Unit,
    onOpenDownloadDir: () -> Unit,
    onReprocess: () -> Unit,
) {
    // Arguments are positional, and several share a type (three () -> Unit, two requesters, many
    // (ResultArtifactUi) -> Unit). Swapping two would still compile but route the action to the
    // wrong handler.
    val panel = HomeStepPanel(
        state,
        onOpenMusicLibrary,
        layout,
        processingBringRequester,
        onStartUpload,
        onCancelJob,
        onReset,
        resultsBringRequester,
        onTogglePlayback,
        onSeekPlayback,
        onDownloadArtifact,
        onDownloadAll,
        onShareArtifact,
        onOpenArtifact,
        onRenameFile,
        onDeleteFile,
        onOpenDownloadDir,
        onReprocess,
    )
    // with makes the panel the dispatch receiver, so its ColumnScope member extension Content can
    // run with this function's ColumnScope as the extension receiver.
    with(panel) { Content() }
}

/**
 * The empty state of step 2: one tap opens the music selector. It is disabled while an import
 * runs, so a second pick cannot start over it.
 */
@Composable
internal fun MusicSelectorPrompt(
    state: HomeUiState,
    onMusicSelectorOpen: () -> Unit,
) {
    val enabled = state.viewStatus != HomeViewStatus.Importing
    // The media-kind word placed in the hint switches to the wider wording only when the selected
    // feature's id accepts video.
    val mediaKind = if (MediaInputPolicy.featureAcceptsVideo(state.selection.featureId)) "音视频" else "音频"
    // The whole card is the tap target, with a minimum height of 96dp.
    Surface(
        onClick = onMusicSelectorOpen,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp),
        shape = innerShape,
        color = slate50,
        contentColor = slate900,
        border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon is decorative; the heading text below carries the meaning for
            // accessibility.
            Icon(
                painter = painterResource(R.drawable.ic_add),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = slate700,
            )
            Text("选择音频文件", color = slate900, fontSize = 16.sp, fontWeight = FontWeight.Black, lineHeight = 21.sp)
            // Durations come from MediaInputPolicy: the minimum is shown as is, and the maximum is
            // divided by 60 to show minutes (600 becomes 10). The size figure is literal in this
            // string.
            Text(
                text = "从本地音乐或文件中选择${mediaKind}，时长 ${MediaInputPolicy.MIN_MEDIA_DURATION_SECONDS} 秒至 " +
                    "${MediaInputPolicy.MAX_MEDIA_DURATION_SECONDS / 60} 分钟，大小不超过 500MB。",
                color = slate500,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Import, upload and processing progress. The overall bar follows uploadProgress; each processing
 * row shows its own label, status text and progress. An import has no measured progress, so its
 * bar is indeterminate.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ProcessingStatusCard(
    processingRequester: BringIntoViewRequester,
    state: HomeUiState,
) {
    val isError = state.viewStatus == HomeViewStatus.Error
    val isImporting = state.viewStatus == HomeViewStatus.Importing
    // The else branch covers statuses Content never passes in. It can also appear while the card
    // animates out, because the content keeps reading the current status after it has moved on,
    // for example to Done.
    val title = when (state.viewStatus) {
        HomeViewStatus.Importing -> "正在导入文件"
        HomeViewStatus.Uploading -> "正在上传"
        HomeViewStatus.Queued -> "排队中"
        HomeViewStatus.Running -> "处理中"
        HomeViewStatus.Error -> "任务未完成"
        else -> "处理进度"
    }
    // The requester is attached to the outer Surface, so bringing it into view scrolls to the
    // whole card.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(processingRequester),
        shape = innerShape,
        color = white,
        contentColor = slate900,
    ) {
        // The border is applied before the padding, so it traces the card's outer edge with the
        // same innerShape as the Surface.
        Column(
            modifier = Modifier
                .border(1.dp, Color(0xFFE2E8F0), innerShape)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = if (isError) MaterialTheme.colorScheme.error else slate900,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 20.sp,
                )
                // The overall percentage is hidden while importing, where nothing is measured, and
                // on error.
                if (!isImporting && !isError) {
                    Text("${state.uploadProgress}%", color = slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            // No progress value is passed, so this bar runs indeterminately.
            if (isImporting) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(999.dp)),
                    color = slate900,
                    trackColor = Color(0xFFE2E8F0),
                )
            } else {
                // Each item gets its own label, status and bar. An empty list leaves only the
                // title row, even while uploading.
                state.processingItems.forEach { item ->
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the label the remaining width, so the status text
                            // stays pinned to the right edge.
                            Text(
                                text = item.label,
                                modifier = Modifier.weight(1f),
                                color = slate700,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 18.sp,
                            )
                            Text(item.statusText, color = slate500, fontSize = 12.sp, lineHeight = 16.sp)
                        }
                        // Progress is clamped and then scaled to a fraction: 42 gives 0.42, 150
                        // gives 1.0 and -5 gives 0. On error every bar takes the error colour.
                        LinearProgressIndicator(
                            progress = { item.progress.coerceIn(0, 100) / 100f },
                            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(999.dp)),
                            color = if (isError) MaterialTheme.colorScheme.error else slate900,
                            trackColor = Color(0xFFE2E8F0),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Start, cancel and reset. Start needs an imported file and no running upload or job; cancel is
 * offered only while the job is queued, the one state the server can cancel; reset needs
 * something to clear and nothing running.
 */
@Composable
internal fun JobActionButtons(
    state: HomeUiState,
    onStartUpload: () -> Unit,
    responsiveLayout: HomeResponsiveLayout,
    onCancelJob: () -> Unit,
    onResetWorkspace: () -> Unit,
) {
    val locked = isSelectionLocked(state.viewStatus)
    // Idle means neither locked nor importing. It gates both start and reset.
    val idle = !locked && state.viewStatus != HomeViewStatus.Importing
    // While uploading, the label carries the live percentage (37 shows as the upload text with
    // 37%). Queued and Running share one fixed label, and any other status falls back to the
    // task's cta.
    val startLabel = when (state.viewStatus) {
        HomeViewStatus.Uploading -> "上传中 ${state.uploadProgress}%"
        HomeViewStatus.Queued, HomeViewStatus.Running -> "处理中"
        else -> state.taskConfig.cta
    }
    // Cancel needs both the UI status Queued and the job's own status string "queued". If the two
    // disagree, the cancel button is hidden.
    val canCancel = state.viewStatus == HomeViewStatus.Queued && state.currentJob?.status == "queued"
    // Reset is offered whenever there is a file or a job to clear, even when it is disabled.
    val canReset = state.selectedFile != null || state.currentJob != null
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Start requires idle, a selected file and no job action already in flight.
        Button(
            onClick = onStartUpload,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            enabled = idle && state.selectedFile != null && !state.jobActionInProgress,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = slate900,
                contentColor = white,
                disabledContainerColor = Color(0xFFE2E8F0),
                disabledContentColor = slate500,
            ),
        ) {
            Text(startLabel, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        }
        // The secondary area is skipped entirely when neither cancel nor reset applies.
        if (canCancel || canReset) {
            // The lambda takes the Modifier, so the same pair of buttons can be laid out full
            // width in a column or with equal weights in a row. The cancel label falls back to its
            // default text when jobActionLabel is null. Reset stays disabled while queued, so
            // during Queued only cancel can be pressed.
            val secondary: @Composable (Modifier) -> Unit = { buttonModifier ->
                if (canCancel) {
                    JobSecondaryButton(
                        label = state.jobActionLabel ?: "取消排队",
                        enabled = !state.jobActionInProgress,
                        modifier = buttonModifier,
                        onClick = onCancelJob,
                    )
                }
                if (canReset) {
                    JobSecondaryButton(
                        label = "重置",
                        enabled = idle && !state.jobActionInProgress,
                        modifier = buttonModifier,
                        onClick = onResetWorkspace,
                    )
                }
            }
            // Compact layouts stack the buttons vertically, and each one fills the width.
            if (responsiveLayout.stackCompactRows) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { secondary(Modifier.fillMaxWidth()) }
            } else {
                // With both buttons present each takes half the row; with only one, it fills the
                // row.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { secondary(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * This is the shared styling for the cancel and reset buttons. The caller's modifier is applied
 * first, and the 48dp minimum height is appended to it.
 */
@Composable
private fun JobSecondaryButton(
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = slate100,
            contentColor = slate700,
            disabledContainerColor = slate50,
            disabledContentColor = slate500,
        ),
    ) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
