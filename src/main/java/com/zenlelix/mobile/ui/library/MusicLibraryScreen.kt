/*
 * Renders a full-screen picker for choosing one audio file from device storage, driven entirely by
 * the passed-in state and playback objects. Every user action is forwarded through a callback, and
 * the only local state is animation and scroll position. The screen is laid out top to bottom as a
 * header, then source tiles and a search field, then one body panel chosen by priority
 * (permission, loading, error, list or empty), then a footer. File rows take their play, pause or
 * buffering look by matching their playback id against the shared playback state.
 */
package com.zenlelix.mobile.ui.library

import androidx.annotation.DrawableRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.zenlelix.mobile.R
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackState
import com.zenlelix.mobile.data.library.MediaLibraryItem
import com.zenlelix.mobile.data.library.MediaLibraryPresentation
import com.zenlelix.mobile.data.library.MediaLibrarySource
import com.zenlelix.mobile.ui.theme.blue600
import com.zenlelix.mobile.ui.theme.neutralBorder
import com.zenlelix.mobile.ui.theme.slate100
import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate600
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white

/**
 * Holds no selection or query state of its own, so every callback must update `state` for the
 * screen to change. For example, a file tap only shows as selected once `state.selectedItem`
 * carries that id.
 */
@Composable
fun MusicLibraryScreen(
    state: MusicLibraryUiState,
    playback: ArtifactPlaybackState,
    taskCount: Int,
    onBack: () -> Unit,
    onRequestPermission: () -> Unit,
    onRefresh: () -> Unit,
    onSourceSelected: (MediaLibrarySource) -> Unit,
    onFolderSelected: (String?) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onFileSelected: (String) -> Unit,
    onSelectedViewToggle: () -> Unit,
    onFilePreview: (String) -> Unit,
    onConfirm: () -> Unit,
    onOpenTasks: () -> Unit,
    onImportFile: () -> Unit,
    onOpenAlbum: () -> Unit,
    onOpenFolder: () -> Unit
) {
    // Only the status bar inset is applied here. The footer adds the navigation bar inset itself,
    // so the middle content runs between the two bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(white)
            .statusBarsPadding()
    ) {
        MusicLibraryHeader(
            onBack = onBack,
            onOpenAlbum = onOpenAlbum,
            onOpenFolder = onOpenFolder
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFBFCFE))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // `takeIf` turns the count into null until permission is granted. A null count
                // hides the number and also removes it from the tile's spoken description.
                LibrarySourceTile(
                    label = "本地音乐",
                    count = state.localCount.takeIf { state.permissionStatus == MusicPermissionStatus.Granted },
                    icon = R.drawable.ic_folder,
                    selected = state.source == MediaLibrarySource.Local,
                    onClick = { onSourceSelected(MediaLibrarySource.Local) },
                    modifier = Modifier.weight(1f)
                )
                LibrarySourceTile(
                    label = "下载文件",
                    count = state.downloadCount.takeIf { state.permissionStatus == MusicPermissionStatus.Granted },
                    icon = R.drawable.ic_download,
                    selected = state.source == MediaLibrarySource.Downloads,
                    onClick = { onSourceSelected(MediaLibrarySource.Downloads) },
                    modifier = Modifier.weight(1f)
                )
                // The task tile never shows as selected and opens another destination instead of
                // switching source. Its count comes from `taskCount`, so it shows whether or not
                // permission is granted.
                LibrarySourceTile(
                    label = "我的任务",
                    count = taskCount,
                    icon = R.drawable.ic_list_music,
                    selected = false,
                    onClick = onOpenTasks,
                    modifier = Modifier.weight(1f)
                )
                // A null count means this tile shows only its icon and label.
                LibrarySourceTile(
                    label = "导入文件",
                    count = null,
                    icon = R.drawable.ic_add,
                    selected = false,
                    onClick = onImportFile,
                    modifier = Modifier.weight(1f)
                )
            }
            // The field displays `state.searchQuery`, so typed text appears only after
            // `onSearchQueryChange` writes it back into state. The field is disabled until
            // permission is granted.
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = state.permissionStatus == MusicPermissionStatus.Granted,
                placeholder = { Text("搜索音频文件") },
                leadingIcon = { Icon(painterResource(R.drawable.ic_search), contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = white,
                    unfocusedContainerColor = white,
                    disabledContainerColor = white,
                    focusedBorderColor = slate500,
                    unfocusedBorderColor = neutralBorder,
                    disabledBorderColor = neutralBorder
                )
            )
        }
        when {
            // Branch order sets the priority: permission first, then loading, then error, then
            // content. For example, with permission granted, `isLoading` true and a non-null
            // `errorMessage`, the loading panel is shown and the error is not.
            state.permissionStatus != MusicPermissionStatus.Granted -> MusicPermissionPanel(
                denied = state.permissionStatus == MusicPermissionStatus.Denied,
                onRequestPermission = onRequestPermission,
                onImportFile = onImportFile
            )
            state.isLoading -> LibraryStatePanel(
                title = "正在读取本地音乐",
                message = "文件只在设备上读取，不会自动上传。",
                loading = true
            )
            state.errorMessage != null -> LibraryStatePanel(
                title = "本地音乐读取失败",
                message = state.errorMessage,
                actionLabel = "重新读取",
                onAction = onRefresh
            )
            else -> {
                // The folder chips appear above both the list and the empty panel, so a folder
                // filter that yields nothing can still be changed.
                FolderFilters(state = state, onFolderSelected = onFolderSelected)
                // `visibleItems` is read once so the item count, keys and row lambdas all index
                // the same list.
                val visibleItems = state.visibleItems
                // The empty panel's title depends on whether a non-blank query is active. Its
                // message depends on whether the downloads source is selected. Both variants offer
                // import as the action.
                if (visibleItems.isEmpty()) {
                    LibraryStatePanel(
                        title = if (state.searchQuery.isNotBlank()) "没有找到相关文件" else "暂无可用音频",
                        message = if (state.source == MediaLibrarySource.Downloads) {
                            "Download 目录中没有可读取的音频，可以从其他位置导入。"
                        } else {
                            "可以使用导入文件，从聊天、网盘或文件管理器中选择音频。"
                        },
                        actionLabel = "导入文件",
                        onAction = onImportFile
                    )
                } else {
                    // `weight(1f)` gives the list the remaining height. This keeps the footer
                    // pinned to the bottom however many rows there are.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 8.dp)
                    ) {
                        // Rows are keyed by item id, so ids must be unique within `visibleItems`,
                        // because Compose lazy lists reject duplicate keys. Selection is an id
                        // match against the single `selectedItem`, so at most one row shows as
                        // selected.
                        items(visibleItems.size, key = { visibleItems[it].id }) { index ->
                            MusicFileRow(
                                item = visibleItems[index],
                                selected = state.selectedItem?.id == visibleItems[index].id,
                                playback = playback,
                                onClick = { onFileSelected(visibleItems[index].id) },
                                onPreview = { onFilePreview(visibleItems[index].id) }
                            )
                        }
                    }
                }
            }
        }
        // The footer is composed in every branch, including the permission, loading and error
        // panels.
        MusicLibraryFooter(
            selected = state.selectedItem != null,
            showOnlySelected = state.showOnlySelected,
            onSelectedViewToggle = onSelectedViewToggle,
            onConfirm = onConfirm
        )
    }
}

/**
 * The first tab is always drawn as selected and has a no-op click. The other two tabs only report
 * clicks.
 */
@Composable
private fun MusicLibraryHeader(
    onBack: () -> Unit,
    onOpenAlbum: () -> Unit,
    onOpenFolder: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onBack) { Icon(painterResource(R.drawable.ic_chevron_left), contentDescription = "返回") }
        LibraryTopTab("音乐库", selected = true, onClick = {})
        LibraryTopTab("相册", selected = false, onClick = onOpenAlbum)
        LibraryTopTab("文件夹", selected = false, onClick = onOpenFolder)
    }
}

/**
 * The underline bar is always laid out and is transparent when the tab is unselected. This keeps
 * all tabs the same height.
 */
@Composable
private fun LibraryTopTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = label,
            color = if (selected) slate900 else slate500,
            fontSize = 18.sp,
            fontWeight = if (selected) FontWeight.Black else FontWeight.Medium
        )
        Spacer(Modifier.height(5.dp))
        Box(
            modifier = Modifier
                .width(28.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(if (selected) slate900 else Color.Transparent)
        )
    }
}

/**
 * Only the background colour animates, over 180 ms. The icon and text colours switch at once. The
 * accessibility description joins the label and count: a count of 12 appends "，12 个", while a null
 * count leaves just the label.
 */
@Composable
private fun LibrarySourceTile(
    label: String,
    count: Int?,
    @DrawableRes icon: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val containerColor by animateColorAsState(
        targetValue = if (selected) blue600 else white,
        animationSpec = tween(180),
        label = "sourceBackground"
    )
    val contentColor = if (selected) white else slate700
    Surface(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 86.dp)
            .semantics { contentDescription = "$label${count?.let { "，$it 个" }.orEmpty()}" },
        shape = RoundedCornerShape(20.dp),
        color = containerColor,
        shadowElevation = if (selected) 5.dp else 2.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(25.dp),
                tint = contentColor
            )
            Text(
                text = label,
                color = contentColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 15.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The count line is composed only when a count is given, so tiles without one are
            // shorter in content but keep the 86 dp minimum height.
            count?.let {
                Text(
                    text = it.toString(),
                    color = if (selected) white.copy(alpha = 0.78f) else slate500,
                    fontSize = 11.sp,
                    lineHeight = 13.sp
                )
            }
        }
    }
}

/**
 * The chips scroll horizontally with a remembered scroll state, so the offset survives
 * recomposition. A chip is highlighted when its path equals `selectedFolderPath`. Tapping a chip
 * reports that folder's path, and whether tapping the selected chip clears the filter is up to the
 * caller.
 */
@Composable
private fun FolderFilters(
    state: MusicLibraryUiState,
    onFolderSelected: (String?) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        state.folders.forEach { folder ->
            val selected = state.selectedFolderPath == folder.path
            Surface(
                onClick = { onFolderSelected(folder.path) },
                shape = RoundedCornerShape(13.dp),
                color = if (selected) slate900 else slate100,
                contentColor = if (selected) white else slate600
            ) {
                // The chip text is the label followed by the count, so a folder labelled Music
                // with 12 items reads "Music 12".
                Text(
                    text = "${folder.label} ${folder.count}",
                    modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 16.sp
                )
            }
        }
    }
}

/**
 * Playback state is matched through `MediaLibraryPresentation.playbackId(item)` rather than
 * `item.id`. Playing and buffering are forced false for every row except the one whose playback id
 * equals `activeArtifactId`, so only that row can show pause or a spinner.
 */
@Composable
internal fun MusicFileRow(
    item: MediaLibraryItem,
    selected: Boolean,
    playback: ArtifactPlaybackState,
    onClick: () -> Unit,
    onPreview: () -> Unit
) {
    val previewId = MediaLibraryPresentation.playbackId(item)
    val isActive = playback.activeArtifactId == previewId
    val isPlaying = isActive && playback.isPlaying
    val isBuffering = isActive && playback.isBuffering
    // Tapping the row selects the file, with radio-button semantics. The preview button inside it
    // handles its own taps, so previewing does not also select the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // This is a hand-drawn radio indicator: a ring whose colour follows selection, plus a 10
        // dp inner dot only when selected.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .border(2.dp, if (selected) slate900 else neutralBorder, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                Box(
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(slate900)
                )
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.displayName,
                color = slate900,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // When the presentation metadata is blank, a generic audio label is shown, so the
            // second line is never empty.
            Text(
                text = MediaLibraryPresentation.metadata(item).ifBlank { "音频" },
                color = slate500,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The background turns grey while this row's item is buffering, and the button stays
        // clickable during buffering.
        IconButton(
            onClick = onPreview,
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .border(1.dp, neutralBorder, CircleShape)
                .background(if (isBuffering) slate100 else white)
        ) {
            // While buffering, a spinner replaces the icon, so the button has no content
            // description in that state.
            if (isBuffering) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = slate700
                )
            } else {
                // The icon and its spoken description both include the file name and switch
                // together between pause and play.
                Icon(
                    painter = painterResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play),
                    contentDescription = if (isPlaying) "暂停 ${item.displayName}" else "播放 ${item.displayName}",
                    modifier = Modifier.size(20.dp),
                    tint = slate600
                )
            }
        }
    }
    HorizontalDivider(color = neutralBorder)
}

/**
 * This is declared on `ColumnScope` only so it can call `LibraryStatePanel`, which needs `weight`.
 * The same grant action and import fallback are offered whether permission is undecided or denied;
 * only the title and message change.
 */
@Composable
private fun ColumnScope.MusicPermissionPanel(
    denied: Boolean,
    onRequestPermission: () -> Unit,
    onImportFile: () -> Unit
) {
    LibraryStatePanel(
        title = if (denied) "没有获得音乐访问权限" else "允许访问本地音乐",
        message = if (denied) {
            "你仍可使用系统文件选择器导入。若要浏览完整音乐库，请再次允许访问音乐和音频。"
        } else {
            "仅用于显示和选择设备上的音频；选择前不会上传任何文件。"
        },
        actionLabel = "允许访问音乐",
        onAction = onRequestPermission,
        secondaryActionLabel = "导入文件",
        onSecondaryAction = onImportFile
    )
}

/**
 * Fills the remaining height of the parent column via `weight(1f)`. Each button appears only when
 * both its label and its callback are non-null. For example, the loading panel passes neither, so
 * it shows no buttons.
 */
@Composable
private fun ColumnScope.LibraryStatePanel(
    title: String,
    message: String,
    loading: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 42.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // A spinner appears for loading and a folder icon in every other case. The spacers differ
        // (20 dp vs 18 dp) to offset the different icon sizes.
        if (loading) {
            CircularProgressIndicator(color = slate900, strokeWidth = 3.dp, modifier = Modifier.size(34.dp))
            Spacer(Modifier.height(20.dp))
        } else {
            Icon(
                painter = painterResource(R.drawable.ic_folder),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = slate500
            )
            Spacer(Modifier.height(18.dp))
        }
        Text(title, color = slate900, fontSize = 19.sp, fontWeight = FontWeight.Black, lineHeight = 25.sp)
        Text(
            text = message,
            modifier = Modifier.padding(top = 8.dp),
            color = slate500,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
        if (actionLabel != null && onAction != null) {
            Button(
                onClick = onAction,
                modifier = Modifier.padding(top = 22.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = slate900)
            ) {
                Text(actionLabel, fontWeight = FontWeight.Bold)
            }
        }
        if (secondaryActionLabel != null && onSecondaryAction != null) {
            Button(
                onClick = onSecondaryAction,
                modifier = Modifier.padding(top = 8.dp),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = white,
                    contentColor = slate700
                ),
                border = BorderStroke(1.dp, neutralBorder)
            ) {
                Text(secondaryActionLabel, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Selection is treated as a single item. The counts in the labels are fixed at 0 or 1, derived
 * only from whether anything is selected, not from a list size.
 */
@Composable
private fun MusicLibraryFooter(
    selected: Boolean,
    showOnlySelected: Boolean,
    onSelectedViewToggle: () -> Unit,
    onConfirm: () -> Unit
) {
    Surface(
        color = white,
        border = BorderStroke(width = 1.dp, color = neutralBorder)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .heightIn(min = 62.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The toggle is disabled with nothing selected, so `showOnlySelected` can only be
            // flipped while a file is chosen.
            TextButton(
                onClick = onSelectedViewToggle,
                enabled = selected
            ) {
                // Three cases decide the label: no selection shows a count of 0, a selection in
                // filtered view offers a return to all, and a selection in full view shows a count
                // of 1. If the selection is cleared while `showOnlySelected` is still true, the
                // label falls back to the 0 case.
                Text(
                    text = if (!selected) {
                        "查看已选（0）"
                    } else if (showOnlySelected) {
                        "返回全部"
                    } else {
                        "查看已选（1）"
                    },
                    color = slate700
                )
            }
            // Confirm is enabled only when a file is selected. When disabled, it keeps white text
            // on a light grey fill instead of the default disabled colours.
            Button(
                onClick = onConfirm,
                enabled = selected,
                modifier = Modifier.heightIn(min = 46.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = slate900,
                    contentColor = white,
                    disabledContainerColor = Color(0xFFE2E8F0),
                    disabledContentColor = white
                )
            ) {
                // The label gains "(1)" only when a file is selected, matching the
                // single-selection rule above.
                Text(if (selected) "确定(1)" else "确定", fontWeight = FontWeight.Black)
            }
        }
    }
}
