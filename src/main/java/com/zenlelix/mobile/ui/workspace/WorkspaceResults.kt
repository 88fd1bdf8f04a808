/*
 * Renders the results area of a workspace screen with Compose: a summary card for the current job,
 * a list of result artifacts with playback, download, share and file actions, and a button that
 * downloads them all. Data only flows in, from HomeUiState, a map of transfers keyed by artifact
 * id, and one ArtifactPlaybackState shared by every row. User actions only flow out, through
 * callbacks, so the composables here keep nothing but UI flags such as which sheet or dialog is
 * open. ResultArtifactRow builds one list of ArtifactButtonSpec actions that both enables its
 * actions button and fills ArtifactActionsSheet. Rename and delete each pass through a
 * confirmation dialog before their callback runs.
 */
package com.zenlelix.mobile.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.mobile.R
import com.zenlelix.mobile.data.artifact.ArtifactFileContract
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackState
import com.zenlelix.mobile.data.catalog.MediaInputPolicy
import com.zenlelix.mobile.data.catalog.ProductJobPolicy
import com.zenlelix.mobile.ui.home.ArtifactBatchDownloadUi
import com.zenlelix.mobile.ui.home.ArtifactSavedLocationPresentation
import com.zenlelix.mobile.ui.home.HomeResponsiveLayout
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.ResultArtifactUi
import com.zenlelix.mobile.ui.home.innerShape
import com.zenlelix.mobile.ui.theme.appCanvas
import com.zenlelix.mobile.ui.theme.emerald600
import com.zenlelix.mobile.ui.theme.slate50
import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate600
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.neutralBorder
import com.zenlelix.mobile.ui.theme.white
import java.util.Locale

/**
 * Summary card for the job in state.currentJob. Nothing is drawn while there is no current job,
 * because of the early return.
 */
@Composable
fun CreatedJobPanel(
    state: HomeUiState,
    jobLabel: String,
) {
    val job = state.currentJob ?: return
    // Done and Error get their own headings ("completed" and "not completed"). Every other status
    // reads as "created", so a running job shows the created heading.
    val title: String = when (state.viewStatus) {
        HomeViewStatus.Done  -> "任务已完成"
        HomeViewStatus.Error -> "任务未完成"
        else                 -> "任务已创建"
    }
    val titleColor: Color = when (state.viewStatus) {
        HomeViewStatus.Error -> MaterialTheme.colorScheme.error
        else                 -> emerald600
    }
    // Falls back in order: the job's own input filename, then the display name of the selected
    // imported file, then the job id. A blank job filename with no selected file therefore shows
    // the id.
    val rawInputName: String = job.inputFilename.ifBlank { state.selectedFile?.importedFile?.displayName ?: job.id }
    // The raw name is shortened to fit a 24 limit, and the Text below still clips it to one line
    // with an ellipsis.
    val displayInputName: String = MediaInputPolicy.compactFilenameForDisplay(rawInputName, 24)

    // The background follows the same Error check as titleColor, so an error job gets both the
    // error title colour and a different card tint.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = innerShape,
        color = if (state.viewStatus == HomeViewStatus.Error) Color(0xFFFEF2F2) else Color(0xFFECFDF5),
        contentColor = slate900,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(title, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Text("$jobLabel · ${ProductJobPolicy.statusLabel(job.status)}", color = slate700, fontSize = 13.sp)
            Text(displayInputName, color = slate600, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Job ${job.id}", color = slate500, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Lists the results of one owner. The per-artifact transfer is looked up in transfers by artifact
 * id, while playback state, the save note and layout are shared by every row.
 */
@Composable
fun ResultsPanel(
    ownerId: String,
    artifacts: List<ResultArtifactUi>,
    transfers: Map<String, ArtifactTransferUi>,
    batchDownload: ArtifactBatchDownloadUi?,
    playbackState: ArtifactPlaybackState,
    saveDestinationNote: String,
    layout: HomeResponsiveLayout,
    onArtifactPlaybackToggle: (ResultArtifactUi) -> Unit,
    onArtifactPlaybackSeek: (String, Long) -> Unit,
    onArtifactDownload: (ResultArtifactUi) -> Unit,
    onArtifactBatchDownload: (String, List<ResultArtifactUi>) -> Unit,
    onArtifactShare: (ResultArtifactUi) -> Unit,
    onArtifactOpen: (ResultArtifactUi) -> Unit,
    onArtifactRename: (ResultArtifactUi, String) -> Unit,
    onArtifactDelete: (ResultArtifactUi) -> Unit,
    onOpenSavedFolder: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // While the artifact list is empty, only a placeholder line ("result files are being
        // prepared") is shown, and there is no batch button.
        if (artifacts.isEmpty()) {
            Text("结果文件正在整理…", color = slate500, fontSize = 13.sp)
        } else {
            Column(
                modifier = Modifier.fillMaxWidth().clip(innerShape).background(white).border(1.dp, Color(0xFFE2E8F0), innerShape),
            ) {
                // Rows sit in one bordered, clipped container, with a divider after every row
                // except the last.
                artifacts.forEachIndexed { index, artifact ->
                    ResultArtifactRow(
                        artifact = artifact,
                        transfer = transfers[artifact.id],
                        playbackState = playbackState,
                        saveDestinationNote = saveDestinationNote,
                        layout = layout,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        onArtifactPlaybackToggle = onArtifactPlaybackToggle,
                        onArtifactPlaybackSeek = onArtifactPlaybackSeek,
                        onArtifactDownload = onArtifactDownload,
                        onArtifactShare = onArtifactShare,
                        onArtifactOpen = onArtifactOpen,
                        onArtifactRename = onArtifactRename,
                        onArtifactDelete = onArtifactDelete,
                        onOpenSavedFolder = onOpenSavedFolder,
                    )
                    if (index != artifacts.lastIndex) HorizontalDivider(color = Color(0xFFE2E8F0))
                }
            }
            // The batch callback gets the owner id and the whole list, including artifacts without
            // a download URL. BatchDownloadButton only uses those to decide whether it is enabled.
            BatchDownloadButton(batchDownload, artifacts, transfers) {
                onArtifactBatchDownload(ownerId, artifacts)
            }
        }
    }
}

/**
 * One artifact: title, play button (audio only), actions button, playback controls or a MIDI hint,
 * the saved-location panel once a file is saved, and a status line. The sheet and dialogs are
 * drawn after the column and appear only when their flags are set.
 */
@Composable
fun ResultArtifactRow(
    artifact: ResultArtifactUi,
    transfer: ArtifactTransferUi?,
    playbackState: ArtifactPlaybackState,
    saveDestinationNote: String,
    layout: HomeResponsiveLayout,
    modifier: Modifier = Modifier,
    onArtifactPlaybackToggle: (ResultArtifactUi) -> Unit,
    onArtifactPlaybackSeek: (String, Long) -> Unit,
    onArtifactDownload: (ResultArtifactUi) -> Unit,
    onArtifactShare: (ResultArtifactUi) -> Unit,
    onArtifactOpen: (ResultArtifactUi) -> Unit,
    onArtifactRename: (ResultArtifactUi, String) -> Unit,
    onArtifactDelete: (ResultArtifactUi) -> Unit,
    onOpenSavedFolder: () -> Unit,
) {
    // These flags are keyed on artifact.id, so they survive recomposition and configuration
    // changes but reset when the row is bound to a different artifact.
    var showActions by rememberSaveable(artifact.id) { mutableStateOf(false) }
    var showRename by rememberSaveable(artifact.id) { mutableStateOf(false) }
    var showDelete by rememberSaveable(artifact.id) { mutableStateOf(false) }
    var renameBasename by rememberSaveable(artifact.id) { mutableStateOf("") }
    val openLabel = if (artifact.isMidi) "打开 MIDI" else "打开音轨"
    // Download and share are gated together: both need a non-blank URL, and both are off while
    // this artifact's transfer is running. This blocks a second download starting on top of a
    // running one.
    val canDownload = artifact.downloadUrl.isNotBlank() && transfer?.isRunning != true
    val saved = transfer?.savedFile
    // A saved file switches the label to "download again"; the action itself is the same callback.
    val downloadLabel = if (saved != null) "重新下载" else "下载到设备"
    // The first two actions are always present. Open, rename, the folder view (only for files in
    // public Downloads) and delete are added only after a file has been saved.
    val actions = buildList {
        add(ArtifactButtonSpec(downloadLabel, canDownload) { onArtifactDownload(artifact) })
        add(ArtifactButtonSpec("分享", canDownload) { onArtifactShare(artifact) })
        saved?.let {
            val panelActionsEnabled = ArtifactSavedLocationPresentation.panelActionsEnabled(transfer)
            add(ArtifactButtonSpec(openLabel, panelActionsEnabled) { onArtifactOpen(artifact) })
            add(
                ArtifactButtonSpec(
                    label = "修改作品名称",
                    enabled = panelActionsEnabled,
                ) {
                    // Here it is the saved file from the enclosing let. The field is pre-filled
                    // with its current basename before the dialog opens, so an unchanged name
                    // starts out unconfirmable.
                    renameBasename = ArtifactFileContract.basename(it.filename)
                    showRename = true
                },
            )
            if (it.inPublicDownloads) {
                add(
                    ArtifactButtonSpec(
                        "查看下载目录",
                        ArtifactSavedLocationPresentation.panelActionsEnabled(transfer),
                        onClick = onOpenSavedFolder,
                    ),
                )
            }
            add(
                ArtifactButtonSpec(
                    label = "删除",
                    enabled = ArtifactSavedLocationPresentation.panelActionsEnabled(transfer),
                    destructive = true,
                ) { showDelete = true },
            )
        }
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = artifact.resultLabel,
                modifier = Modifier.weight(1f),
                color = slate900, fontSize = 15.sp, fontWeight = FontWeight.Black, lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            // MIDI results get no play button. They are opened as files instead, using openLabel.
            if (!artifact.isMidi) {
                // This row shows the pause icon only if it is the active artifact and playback is
                // running. Any other row shows play, even while another artifact is playing.
                val isCurrentPlaying = playbackState.activeArtifactId == artifact.id && playbackState.isPlaying
                IconButton(
                    onClick = { onArtifactPlaybackToggle(artifact) },
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(slate50),
                    enabled = artifact.downloadUrl.isNotBlank(),
                ) {
                    Icon(
                        painter = painterResource(if (isCurrentPlaying) R.drawable.ic_pause else R.drawable.ic_play),
                        contentDescription = "${artifact.displayName}${if (isCurrentPlaying) "暂停" else "播放"}",
                        modifier = Modifier.size(20.dp),
                        tint = if (artifact.downloadUrl.isNotBlank()) slate700 else slate500,
                    )
                }
            }
            // The actions button is enabled only if at least one action is. For example, a blank
            // URL and no saved file leave both download and share disabled, so the sheet cannot be
            // opened.
            val hasAction = actions.any { it.enabled }
            IconButton(
                onClick = { showActions = true },
                modifier = Modifier.size(48.dp).clip(CircleShape).background(slate50),
                enabled = hasAction,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_download),
                    contentDescription = "${artifact.displayName}文件操作", tint = if (hasAction) slate700 else slate500,
                )
            }
        }

        // MIDI rows get a short hint about importing into arranging software in place of the seek
        // bar.
        if (artifact.isMidi) {
            Text("可导入编曲软件继续编辑。", color = slate600, fontSize = 12.sp, lineHeight = 16.sp)
        } else {
            ArtifactPlaybackControls(
                artifact = artifact,
                playbackState = playbackState,
                onArtifactPlaybackSeek = onArtifactPlaybackSeek,
            )
        }
        saved?.let {
            // The folder callback is passed only for files in public Downloads. A null callback
            // makes the panel leave out its folder button.
            ArtifactSavedLocationPanel(
                savedFile = it,
                openLabel = openLabel,
                enabled = ArtifactSavedLocationPresentation.panelActionsEnabled(transfer),
                layout = layout,
                onOpen = { onArtifactOpen(artifact) },
                onOpenFolder = if (it.inPublicDownloads) onOpenSavedFolder else null,
            )
        }
        // Always composed, but it draws nothing when there is no playback error, notice or save
        // message for this artifact.
        ArtifactFileStatusLine(artifact, transfer, playbackState)
    }

    if (showActions) {
        ArtifactActionsSheet(
            title = artifact.displayName,
            subtitle = transfer?.savedFile?.displayPath ?: saveDestinationNote,
            buttons = actions,
            onDismiss = { showActions = false },
        )
    }
    // The dialogs also require a saved file. If the saved file goes away while a flag is still
    // true, the dialog simply stops being shown.
    if (saved != null && showRename) {
        ArtifactRenameDialog(
            filename = saved.filename,
            requestedBasename = renameBasename,
            onRequestedBasenameChange = { renameBasename = it },
            onConfirm = {
                showRename = false
                onArtifactRename(artifact, renameBasename)
            },
            onDismiss = { showRename = false },
        )
    }
    if (saved != null && showDelete) {
        ArtifactDeleteDialog(
            filename = saved.filename,
            onConfirm = {
                showDelete = false
                onArtifactDelete(artifact)
            },
            onDismiss = { showDelete = false },
        )
    }
}

/**
 * Enabled only when at least one distinct artifact has a URL, no batch is running, and no single
 * download of a downloadable artifact is running.
 */
@Composable
fun BatchDownloadButton(
    batchDownload: ArtifactBatchDownloadUi?,
    artifacts: List<ResultArtifactUi>,
    transfers: Map<String, ArtifactTransferUi>,
    onClick: () -> Unit,
) {
    // Artifacts sharing an id count once. Transfers are looked up by id, so duplicates would only
    // repeat the same check.
    val uniqueArtifacts = artifacts.distinctBy { it.id }
    val downloadable = uniqueArtifacts.filter { it.downloadUrl.isNotBlank() }
    // Example: three artifacts, one with a blank URL and one mid-download. The running one makes
    // hasSingleRunning true, so the button is disabled until that download finishes.
    val hasSingleRunning = downloadable.any { transfers[it.id]?.isRunning == true }
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = downloadable.isNotEmpty() && batchDownload?.isRunning != true && !hasSingleRunning,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = slate900,
            disabledContainerColor = Color(0xFFE2E8F0),
            disabledContentColor = slate500,
        ),
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_download),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (batchDownload?.isRunning == true) slate500 else white,
        )
        Spacer(Modifier.width(8.dp))
        // The label comes from the batch state when there is one, for example while a batch is
        // running. Otherwise the default "download all results" is shown.
        Text(batchDownload?.buttonLabel ?: "下载全部结果", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
    }
    // A result message is shown only after the batch stops running. It is drawn in the error
    // colour when any download failed, and in emerald otherwise.
    batchDownload?.takeIf { !it.isRunning }?.message?.let { message ->
        Text(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            color = if (batchDownload.failed > 0) MaterialTheme.colorScheme.error else emerald600,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Seek bar with elapsed and total time for one artifact. It reads the shared playback state only
 * when this artifact is the active one; otherwise it shows 00:00 at both ends and is disabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArtifactPlaybackControls(
    artifact: ResultArtifactUi,
    playbackState: ArtifactPlaybackState,
    onArtifactPlaybackSeek: (String, Long) -> Unit,
) {
    val playbackActive = playbackState.activeArtifactId == artifact.id
    // Inactive rows use a duration of 0 and a position of 0, so they never show another artifact's
    // progress.
    val totalDurationMs = if (playbackActive) playbackState.durationMs else 0L
    val currentPositionMs = if (playbackActive) {
        // The position is capped at the duration, and a negative duration counts as 0. For
        // example, position 5200 with duration 5000 shows 5000 (00:05) on both labels.
        playbackState.positionMs.coerceAtMost(totalDurationMs.coerceAtLeast(0L))
    } else {
        0L
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = formatPlaybackTime(currentPositionMs),
            color = slate500,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        // Each drag change sends a seek right away, with the float value truncated to whole
        // milliseconds. Position is not held locally: the slider moves only when the shared state
        // reports the new position.
        Slider(
            value = currentPositionMs.toFloat(),
            onValueChange = { seekMs -> onArtifactPlaybackSeek(artifact.id, seekMs.toLong()) },
            modifier = Modifier.weight(1f).heightIn(min = 32.dp),
            enabled = playbackActive && totalDurationMs > 0L,
            valueRange = 0f..totalDurationMs.coerceAtLeast(1L)
                .toFloat(),
            thumb = { SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() }) },
        )
        Text(
            text = formatPlaybackTime(totalDurationMs),
            color = slate500,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Bottom sheet listing the row's actions. Dismissal comes from a swipe or scrim tap, the cancel
 * button, or choosing any enabled row, because ArtifactActionsSheetList calls onDismiss before
 * each action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArtifactActionsSheet(
    title: String,
    subtitle: String = "选择要对这个结果执行的操作",
    buttons: List<ArtifactButtonSpec>,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = appCanvas,
        contentColor = slate900,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = slate500, style = MaterialTheme.typography.bodySmall)
            }
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = white,
            ) {
                ArtifactActionsSheetList(buttons = buttons, onDismiss = onDismiss)
            }
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("取消") }
        }
    }
}

/**
 * Rename dialog. It only edits the basename the caller holds and reports confirmation; the actual
 * rename happens in the caller's onConfirm.
 */
@Composable
fun ArtifactRenameDialog(
    filename: String,
    requestedBasename: String,
    onRequestedBasenameChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val currentBasename = ArtifactFileContract.basename(filename)
    val extension = ArtifactFileContract.extension(filename)
    // Validation and the extension hint both come from ArtifactFileContract, so the rules for
    // acceptable names are set there, not here.
    val validationMessage = ArtifactFileContract.renameValidationMessage(requestedBasename)
    // Confirm also needs a real change. Because the comparison trims, typing the current name with
    // extra spaces leaves confirm disabled, while the untrimmed text is what the caller passes on.
    val canConfirm = validationMessage == null && requestedBasename.trim() != currentBasename
    // The keyboard Done action checks the same canConfirm as the confirm button, so the keyboard
    // cannot confirm a name the button would refuse.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改作品名称") },
        text = {
            OutlinedTextField(
                value = requestedBasename,
                onValueChange = onRequestedBasenameChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("新作品名称") },
                supportingText = { ArtifactRenameSupportingText(validationMessage, extension) },
                isError = validationMessage != null,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = { if (canConfirm) onConfirm() },
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = canConfirm) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

/**
 * Delete confirmation. Its message says only the file on the phone is removed; the server output
 * and job record stay and can be downloaded again.
 */
@Composable
fun ArtifactDeleteDialog(
    filename: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除这份作品？") },
        text = { Text("将从手机中删除“$filename”。服务器生成物和任务记录不会删除，之后仍可重新下载。") },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("删除") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

/**
 * Green panel for a saved file: a saved tick, its display path (up to three lines), an open
 * button, and optionally a folder button. Both buttons share the caller's enabled flag.
 */
@Composable
fun ArtifactSavedLocationPanel(
    savedFile: ArtifactSavedFileUi,
    openLabel: String,
    enabled: Boolean,
    layout: HomeResponsiveLayout,
    onOpen: () -> Unit,
    onOpenFolder: (() -> Unit)?,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(9.dp),
        color = Color(0xFFECFDF5),
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = "✓ 已保存", color = emerald600, fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold, lineHeight = 16.sp,
            )
            Text(
                text = savedFile.displayPath, color = slate700, fontSize = 12.sp, lineHeight = 17.sp,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
            // Each button is wrapped as a lambda that takes a modifier, so the same buttons can be
            // placed either stacked at full width or side by side at natural width.
            val openButton: @Composable (Modifier) -> Unit = { buttonModifier ->
                OpenButton(onOpen, enabled, openLabel, buttonModifier)
            }
            val folderButton: (@Composable (Modifier) -> Unit)? = onOpenFolder?.let { open ->
                { buttonModifier -> ArtifactFolderButton(open, enabled, buttonModifier) }
            }
            // Compact layouts stack the buttons at full width. Otherwise they share one row, and
            // the folder button is simply absent when onOpenFolder is null.
            if (layout.stackCompactRows) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    openButton(Modifier.fillMaxWidth())
                    folderButton?.invoke(Modifier.fillMaxWidth())
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    openButton(Modifier)
                    folderButton?.invoke(Modifier)
                }
            }
        }
    }
}

/**
 * Status under a row. Playback messages count only while this artifact is the active one, so one
 * artifact's error never shows on another row.
 */
@Composable
fun ArtifactFileStatusLine(
    artifact: ResultArtifactUi,
    transfer: ArtifactTransferUi?,
    playbackState: ArtifactPlaybackState,
) {
    val playbackError = playbackState.errorMessage?.takeIf { playbackState.activeArtifactId == artifact.id }
    val playbackNotice = playbackState.noticeMessage?.takeIf { playbackState.activeArtifactId == artifact.id }
    val saveMessage = ArtifactSavedLocationPresentation.statusLineLabel(transfer)
    // Playback errors take precedence over playback notices, which take precedence over the save status.
    val statusText = playbackError ?: playbackNotice ?: saveMessage ?: return
    // A progress bar is passed only while the transfer is running. Error styling applies for a
    // playback error or a failed transfer.
    TransferStatusLine(
        statusText = statusText,
        progress = transfer?.progress?.takeIf { transfer.isRunning },
        isError = playbackError != null || transfer?.isError == true,
        isRunning = transfer?.isRunning == true,
    )
}

/**
 * Colour precedence is error, then running, then idle grey. The bar appears only when progress is
 * non-null.
 */
@Composable
fun TransferStatusLine(statusText: String, progress: Int?, isError: Boolean, isRunning: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            text = statusText,
            color = when {
                isError -> MaterialTheme.colorScheme.error; isRunning -> slate700; else -> slate500
            },
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
        )
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(999.dp)),
                color = slate900,
                trackColor = Color(0xFFE2E8F0),
            )
        }
    }
}

/**
 * Minutes and seconds of a playback position, e.g. 125600 ms gives "02:05"; minutes are not capped
 * at 59, and a negative position reads "00:00".
 */
internal fun formatPlaybackTime(positionMs: Long): String {
    // Whole seconds are truncated, then split into minutes and seconds.
    val totalSeconds = positionMs.coerceAtLeast(0L) / 1000L
    // Locale.US keeps ASCII digits whatever the device locale is.
    return String.format(Locale.US, "%02d:%02d", totalSeconds / 60L, totalSeconds % 60L)
}

/**
 * The rows of [ArtifactActionsSheet]. Choosing a row closes the sheet first and then runs the
 * action; disabled rows do nothing, and a destructive one is drawn in the error colour.
 */
@Composable
fun ArtifactActionsSheetList(
    buttons: List<ArtifactButtonSpec>,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        buttons.forEachIndexed { index, button ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clickable(enabled = button.enabled) {
                        onDismiss()
                        button.onClick()
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = button.label,
                    color = when {
                        // A disabled row is always grey, even when it is destructive; the error
                        // colour applies only to enabled destructive rows.
                        !button.enabled -> slate500
                        button.destructive -> MaterialTheme.colorScheme.error
                        else -> slate900
                    },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp,
                )
            }
            // Dividers go between rows only, never after the last one.
            if (index != buttons.lastIndex) HorizontalDivider(color = Color(0xFFEEF2F7))
        }
    }
}

/**
 * Under the rename field: the validation message when the name is not accepted, otherwise a
 * reminder that the extension is kept.
 */
@Composable
fun ArtifactRenameSupportingText(
    validationMessage: String?,
    extension: String,
) {
    // When the extension is blank, the hint says only the work's name will change instead of
    // naming an extension.
    Text(
        text = validationMessage
            ?: if (extension.isNotBlank()) "扩展名 $extension 保持不变" else "只修改作品名称",
    )
}

/**
 * Opens the system downloads view, beside the saved-location panel's open button and in its
 * shape, as an outlined secondary button.
 */
@Composable
fun ArtifactFolderButton(
    onOpenFolder: () -> Unit,
    enabled: Boolean,
    modifier: Modifier,
) {
    // It takes the caller's enabled flag, so it is disabled together with the panel's open button.
    Button(
        onClick = onOpenFolder,
        enabled = enabled,
        modifier = modifier.heightIn(min = 40.dp),
        shape = RoundedCornerShape(9.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = white,
            contentColor = slate700,
            disabledContainerColor = Color(0xFFE2E8F0),
            disabledContentColor = slate500,
        ),
        border = BorderStroke(1.dp, neutralBorder),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
    ) {
        Text("查看下载目录", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
