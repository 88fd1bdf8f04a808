/*
 * Renders the recent-tasks history screen from one HomeUiState snapshot. HistoryScreen derives the
 * visible jobs, the filters-active flag and an optional depth notice through HistoryPresentation.
 * It then stacks a header, the notice, the filter panel, an optional error panel, and either an
 * empty-state panel or one HistoryJobRow per visible job. Every user action goes upward through
 * callback lambdas, and the only local state is each dropdown's open flag and each row's expanded
 * flag. HomeResponsiveLayout.stackCompactRows chooses between stacked columns and side-by-side
 * rows throughout. Job opening is blocked on all rows while any job is opening, and on a row while
 * it shows its own action label.
 */
package com.zenlelix.mobile.ui.tasks

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.mobile.R
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackState
import com.zenlelix.mobile.ui.home.ArtifactBatchDownloadUi
import com.zenlelix.mobile.ui.home.HistoryJobUi
import com.zenlelix.mobile.ui.home.HistoryPresentation
import com.zenlelix.mobile.ui.home.HistoryStatusFilter
import com.zenlelix.mobile.ui.home.HistoryStatusTone
import com.zenlelix.mobile.ui.home.HistoryTypeFilter
import com.zenlelix.mobile.ui.home.HomeResponsiveLayout
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.ResultArtifactUi
import com.zenlelix.mobile.ui.home.innerShape
import com.zenlelix.mobile.ui.home.panelShape
import com.zenlelix.mobile.ui.theme.amber700
import com.zenlelix.mobile.ui.theme.emerald600
import com.zenlelix.mobile.ui.theme.slate50
import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white
import com.zenlelix.mobile.ui.workspace.ArtifactTransferUi
import com.zenlelix.mobile.ui.workspace.ResultsPanel

/**
 * Stateless entry point. It recomputes the filtered list, the flag and the notice on every
 * recomposition with no remember, so what is drawn matches the current query, filters and job list
 * in state.
 */
@Composable
internal fun HistoryScreen(
    state: HomeUiState,
    layout: HomeResponsiveLayout,
    onRefresh: () -> Unit,
    onOpenJob: (String) -> Unit,
    onReprocessJob: (String) -> Unit,
    onArtifactDownload: (ResultArtifactUi) -> Unit,
    onArtifactBatchDownload: (String, List<ResultArtifactUi>) -> Unit,
    onArtifactShare: (ResultArtifactUi) -> Unit,
    onArtifactOpen: (ResultArtifactUi) -> Unit,
    onArtifactRename: (ResultArtifactUi, String) -> Unit,
    onArtifactDelete: (ResultArtifactUi) -> Unit,
    onArtifactPlaybackToggle: (ResultArtifactUi) -> Unit,
    onArtifactPlaybackSeek: (String, Long) -> Unit,
    onOpenSavedFolder: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onStatusFilterSelected: (HistoryStatusFilter) -> Unit,
    onTypeFilterSelected: (HistoryTypeFilter) -> Unit,
    onFiltersClear: () -> Unit
) {
    // The jobs actually drawn. The header count and the empty-state branches below compare this
    // list against the full state.historyJobs, so the two lists must not be swapped.
    val visibleItems = HistoryPresentation.filteredItems(
        state.historyJobs,
        state.historySearchQuery,
        state.historyStatusFilter,
        state.historyTypeFilter
    )
    // Chooses the header count wording. HistoryFilterPanel recomputes the same flag from the same
    // three inputs to enable its clear button.
    val filtersActive = HistoryPresentation.filtersActive(
        state.historySearchQuery,
        state.historyStatusFilter,
        state.historyTypeFilter
    )
    // Nullable banner text derived from the total number of loaded jobs, not the filtered count.
    // When it is null, no banner is drawn.
    val depthNotice = HistoryPresentation.depthNotice(state.historyJobs.size)

    // Fixed child order: header, depth notice, filter panel, error panel, then either the list or
    // an empty-state panel.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = panelShape,
            color = white
        ) {
            // Both branches hold the same two children with the same border and padding. Stacked,
            // the refresh button sits under the title; side by side, SpaceBetween pushes it to the
            // far end.
            if (layout.stackCompactRows) {
                Column(
                    modifier = Modifier
                        .border(1.dp, Color(0xFFEEF2F7), panelShape)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    HistoryHeaderContent(filtersActive, visibleItems, state)
                    HistoryRefreshButton(onRefresh, state)
                }
            } else {
                Row(
                    modifier = Modifier
                        .border(1.dp, Color(0xFFEEF2F7), panelShape)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    HistoryHeaderContent(filtersActive, visibleItems, state)
                    HistoryRefreshButton(onRefresh, state)
                }
            }
        }

        // The amber banner appears only when HistoryPresentation returned a notice for this job
        // count.
        if (depthNotice != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = innerShape,
                color = Color(0xFFFFF7ED),
                contentColor = amber700
            ) {
                Text(
                    text = depthNotice,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Read once into a local so the null check and the call below see the same value.
        val historyError = state.historyError
        // The filter panel is drawn even when no jobs are loaded, and it always sits above the
        // error panel.
        HistoryFilterPanel(
            state = state,
            layout = layout,
            onSearchQueryChange = onSearchQueryChange,
            onStatusFilterSelected = onStatusFilterSelected,
            onTypeFilterSelected = onTypeFilterSelected,
            onFiltersClear = onFiltersClear
        )
        // The error panel does not replace the list. It appears in addition to whichever branch of
        // the when below is chosen, so stale rows can show under an error.
        if (historyError != null) {
            HistoryErrorPanel(historyError, onRefresh, state.isLoadingHistory)
        }

        when {
            // Checked before the plain empty case so a first load shows the loading text instead
            // of "no tasks yet". A refresh with jobs already loaded skips this branch and keeps
            // the old rows visible.
            state.isLoadingHistory && state.historyJobs.isEmpty() -> {
                HistoryEmptyPanel("正在加载任务...", "请稍候，正在读取当前访客身份下的最近任务。")
            }
            // No jobs at all, whatever the filters. The detail text warns that anonymous history
            // depends on the local visitor identity.
            state.historyJobs.isEmpty() -> {
                HistoryEmptyPanel(
                    "还没有处理任务",
                    "在首页上传音频并完成处理后，这里会显示最近任务。匿名历史依赖本机访客身份，清除应用数据或重装后可能无法找回。"
                )
            }
            // Jobs exist but the filters exclude all of them. This is the only empty panel with a
            // button, and it calls onFiltersClear. Example: 5 loaded jobs and a query matching
            // none gives this panel and a header reading "筛选出 0 / 5 个任务".
            visibleItems.isEmpty() -> {
                HistoryEmptyPanel(
                    "没有匹配的任务",
                    "换个关键词，或清除状态/类型筛选后再试。",
                    "清除筛选",
                    onFiltersClear
                )
            }
            else -> {
                // One row per visible job, spaced 10.dp apart, in the order HistoryPresentation
                // returned them.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Only the row whose id equals openingHistoryJobId receives
                    // historyActionLabel; every other row gets null. If job "a" is opening, row
                    // "a" shows the label and row "b" does not, yet canOpen is false for both.
                    // batchDownload is looked up by job id and may be null.
                    visibleItems.forEach { item ->
                        HistoryJobRow(
                            item = item,
                            layout = layout,
                            actionLabel = state.historyActionLabel.takeIf { state.openingHistoryJobId == item.id },
                            canOpen = !state.isOpeningHistoryJob,
                            transfers = state.artifactTransfers,
                            batchDownload = state.artifactBatchDownloads[item.id],
                            playbackState = state.playbackState,
                            saveDestinationNote = state.saveDestinationNote,
                            onOpenJob = onOpenJob,
                            onReprocessJob = onReprocessJob,
                            onArtifactDownload = onArtifactDownload,
                            onArtifactBatchDownload = onArtifactBatchDownload,
                            onArtifactShare = onArtifactShare,
                            onArtifactOpen = onArtifactOpen,
                            onArtifactRename = onArtifactRename,
                            onArtifactDelete = onArtifactDelete,
                            onArtifactPlaybackToggle = onArtifactPlaybackToggle,
                            onArtifactPlaybackSeek = onArtifactPlaybackSeek,
                            onOpenSavedFolder = onOpenSavedFolder
                        )
                    }
                }
            }
        }
    }
}

/**
 * Search field, status and type dropdowns and a clear button. It holds no state of its own: the
 * query and both selections come from HomeUiState and go back out through the callbacks.
 */
@Composable
internal fun HistoryFilterPanel(
    state: HomeUiState,
    layout: HomeResponsiveLayout,
    onSearchQueryChange: (String) -> Unit,
    onStatusFilterSelected: (HistoryStatusFilter) -> Unit,
    onTypeFilterSelected: (HistoryTypeFilter) -> Unit,
    onFiltersClear: () -> Unit
) {
    // Enables the clear button only while the query or either filter differs from its default, as
    // HistoryPresentation decides.
    val filtersActive = HistoryPresentation.filtersActive(
        state.historySearchQuery,
        state.historyStatusFilter,
        state.historyTypeFilter
    )
    // May be null when no software keyboard controller is available; the safe call below then does
    // nothing.
    val keyboardController = LocalSoftwareKeyboardController.current

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = panelShape,
        color = white
    ) {
        Column(
            modifier = Modifier
                .border(1.dp, Color(0xFFEEF2F7), panelShape)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Controlled field: the text shown is state.historySearchQuery. If the caller does not
            // write the new value back into state, typed characters will not appear. The IME
            // search action only hides the keyboard, because filtering already follows each
            // change.
            OutlinedTextField(
                value = state.historySearchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier.fillMaxWidth(),
                label = {
                    HistorySearchLabel()
                },
                placeholder = {
                    HistorySearchPlaceholder()
                },
                leadingIcon = {
                    HistorySearchLeadingIcon()
                },
                singleLine = true,
                trailingIcon = {
                    HistorySearchTrailingIcon(state, onSearchQueryChange)
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() })
            )
            // Compact layouts stack full-width controls. Wide layouts put both dropdowns in one
            // row with equal weight, and the clear button keeps its natural width.
            if (layout.stackCompactRows) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The menu lists the options in HistoryStatusFilter.entries declaration order.
                    HistoryFilterDropdown(
                        label = "状态",
                        selected = state.historyStatusFilter,
                        options = HistoryStatusFilter.entries,
                        optionLabel = HistoryStatusFilter::label,
                        modifier = Modifier.fillMaxWidth(),
                        onSelect = onStatusFilterSelected
                    )
                    HistoryFilterDropdown(
                        label = "类型",
                        selected = state.historyTypeFilter,
                        options = HistoryTypeFilter.entries,
                        optionLabel = HistoryTypeFilter::label,
                        modifier = Modifier.fillMaxWidth(),
                        onSelect = onTypeFilterSelected
                    )
                    // Disabled when no filter is active, so clearing is offered only when it would
                    // change something.
                    TextButton(
                        onClick = onFiltersClear,
                        enabled = filtersActive,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        HistoryClearFiltersLabel()
                    }
                }
            } else {
                // Wide variant. The weight(1f) modifiers split the leftover row width evenly
                // between the two dropdowns.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    HistoryFilterDropdown(
                        label = "状态",
                        selected = state.historyStatusFilter,
                        options = HistoryStatusFilter.entries,
                        optionLabel = HistoryStatusFilter::label,
                        modifier = Modifier.weight(1f),
                        onSelect = onStatusFilterSelected
                    )
                    HistoryFilterDropdown(
                        label = "类型",
                        selected = state.historyTypeFilter,
                        options = HistoryTypeFilter.entries,
                        optionLabel = HistoryTypeFilter::label,
                        modifier = Modifier.weight(1f),
                        onSelect = onTypeFilterSelected
                    )
                    TextButton(
                        onClick = onFiltersClear,
                        enabled = filtersActive
                    ) {
                        HistoryClearFiltersLabel()
                    }
                }
            }
        }
    }
}

/**
 * Generic picker that shows a caption and the selected option's label. Tapping opens a
 * DropdownMenu of all options, and a choice is reported through onSelect. The selection itself
 * stays with the caller.
 */
@Composable
internal fun <T> HistoryFilterDropdown(
    label: String,
    selected: T,
    options: Iterable<T>,
    optionLabel: (T) -> String,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit
) {
    // Menu open flag, kept with remember only, so it resets whenever this dropdown leaves
    // composition or the activity is recreated.
    var expanded by remember { mutableStateOf(false) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // clip comes before clickable so the touch ripple stays inside the rounded shape. The
        // semantics description joins caption and value, for example "状态：" followed by the
        // selected option's label.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(innerShape)
                .semantics { contentDescription = "$label：${optionLabel(selected)}" }
                .clickable { expanded = true },
            shape = innerShape,
            color = slate50,
            contentColor = slate900
        ) {
            Column(
                modifier = Modifier
                    .border(1.dp, Color(0xFFE2E8F0), innerShape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Small grey caption naming which filter this dropdown controls.
                Text(
                    text = label,
                    color = slate500,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 14.sp
                )
                // Current selection on a single line; long labels end in an ellipsis instead of
                // growing the box.
                Text(
                    text = optionLabel(selected),
                    color = slate900,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The menu is anchored to the enclosing Box. Tapping outside calls onDismissRequest, which
        // only closes the menu and selects nothing.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each item closes the menu before reporting the choice. Picking the option that is
            // already selected still calls onSelect.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { HistoryFilterDropdownItemText(optionLabel, option) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    }
                )
            }
        }
    }
}

/**
 * Error card showing the message, a fixed hint about the network and anonymous identity, and a
 * retry button that calls onRefresh.
 */
@Composable
internal fun HistoryErrorPanel(
    message: String,
    onRefresh: () -> Unit,
    isLoading: Boolean
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = innerShape,
        color = Color(0xFFFEF2F2),
        contentColor = MaterialTheme.colorScheme.error
    ) {
        Column(
            modifier = Modifier
                .border(1.dp, Color(0xFFFECACA), innerShape)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The caller's error message, shown first and bold; it is not checked for emptiness.
            Text(
                text = message,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // Same hint for every error. It uses the error color at 80% alpha so it reads as
            // secondary to the message above.
            Text(
                text = "请检查网络后刷新；如果清除了应用数据或重新安装，匿名历史可能已经换到新的访客身份。",
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.8f),
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
            // Disabled while loading so retries cannot overlap with a refresh already running.
            TextButton(
                onClick = onRefresh,
                enabled = !isLoading
            ) {
                HistoryRetryLabel(isLoading)
            }
        }
    }
}

/**
 * Centered placeholder card with title and detail, and an optional button.
 */
@Composable
internal fun HistoryEmptyPanel(
    title: String,
    detail: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = innerShape,
        color = white
    ) {
        Column(
            modifier = Modifier
                .border(1.dp, Color(0xFFEEF2F7), innerShape)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = slate700,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp
            )
            Text(
                text = detail,
                color = slate500,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp
            )
            // The button needs both a label and a callback; if either is null it is hidden. The
            // loading and no-tasks panels pass neither.
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) {
                    HistoryEmptyActionLabel(actionLabel)
                }
            }
        }
    }
}

/**
 * One job card. Tapping either toggles the inline results or opens the job, and it shows job-level
 * actions underneath.
 */
@Composable
internal fun HistoryJobRow(
    item: HistoryJobUi,
    layout: HomeResponsiveLayout,
    actionLabel: String?,
    canOpen: Boolean,
    transfers: Map<String, ArtifactTransferUi>,
    batchDownload: ArtifactBatchDownloadUi?,
    playbackState: ArtifactPlaybackState,
    saveDestinationNote: String,
    onOpenJob: (String) -> Unit,
    onReprocessJob: (String) -> Unit,
    onArtifactDownload: (ResultArtifactUi) -> Unit,
    onArtifactBatchDownload: (String, List<ResultArtifactUi>) -> Unit,
    onArtifactShare: (ResultArtifactUi) -> Unit,
    onArtifactOpen: (ResultArtifactUi) -> Unit,
    onArtifactRename: (ResultArtifactUi, String) -> Unit,
    onArtifactDelete: (ResultArtifactUi) -> Unit,
    onArtifactPlaybackToggle: (ResultArtifactUi) -> Unit,
    onArtifactPlaybackSeek: (String, Long) -> Unit,
    onOpenSavedFolder: () -> Unit
) {
    // True only for the row that is currently opening. It disables the row tap and, through
    // HistoryJobActions, the open and reprocess buttons.
    val hasRowAction = actionLabel != null
    // Saved across configuration changes and process recreation, and keyed by job id so a
    // composition slot reused for another job starts collapsed. The same MutableState object is
    // passed to HistoryJobSide and HistoryJobActions, so the indicator and the panel read one
    // flag.
    val expanded = rememberSaveable(item.id) { mutableStateOf(false) }
    // The row tap works only when no job is opening and this row has no running action. The
    // semantics text reads as "任务 <title>，<status>".
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(innerShape)
            .semantics { contentDescription = "任务 ${item.title}，${item.statusLabel}" }
            .clickable(enabled = canOpen && !hasRowAction) {
                // Expandable rows toggle in place; others open the job.
                if (item.canExpand) {
                    // Flips the shared flag; HistoryJobSide and HistoryJobActions recompose from
                    // it.
                    expanded.value = !expanded.value
                } else {
                    // Non-expandable rows hand their id to the caller to open on Home.
                    onOpenJob(item.id)
                }
            },
        shape = innerShape,
        color = white,
        shadowElevation = 1.dp
    ) {
        // Used only by the stacked branch. The wide branch lays out HistoryJobInfo and
        // HistoryJobSide in its own Row, so a change to the row's children must be made in both
        // places.
        val rowContent = @Composable {
            HistoryJobInfo(item, Modifier.fillMaxWidth())
            HistoryJobSide(layout, item, actionLabel, hasRowAction, expanded)
            HistoryJobActions(
                item = item,
                expanded = expanded,
                transfers = transfers,
                batchDownload = batchDownload,
                playbackState = playbackState,
                saveDestinationNote = saveDestinationNote,
                layout = layout,
                onArtifactPlaybackToggle = onArtifactPlaybackToggle,
                onArtifactPlaybackSeek = onArtifactPlaybackSeek,
                onArtifactDownload = onArtifactDownload,
                onArtifactBatchDownload = onArtifactBatchDownload,
                onArtifactShare = onArtifactShare,
                onArtifactOpen = onArtifactOpen,
                onArtifactRename = onArtifactRename,
                onArtifactDelete = onArtifactDelete,
                onOpenSavedFolder = onOpenSavedFolder,
                hasRowAction = hasRowAction,
                canOpen = canOpen,
                onOpenJob = onOpenJob,
                onReprocessJob = onReprocessJob
            )
        }
        // Compact: info at full width, then the side row, then the actions, all stacked with 9.dp
        // gaps.
        if (layout.stackCompactRows) {
            Column(
                modifier = Modifier
                    .border(1.dp, Color(0xFFE2E8F0), innerShape)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start
            ) { rowContent() }
        } else {
            Column(
                modifier = Modifier
                    .border(1.dp, Color(0xFFE2E8F0), innerShape)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Wide: info takes the remaining width through weight, and the status side keeps
                // its natural width at the end.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    HistoryJobInfo(item, Modifier.weight(1f))
                    HistoryJobSide(layout, item, actionLabel, hasRowAction, expanded)
                }
                // Actions and the expandable results span the full card width below the info row.
                HistoryJobActions(
                    item = item,
                    expanded = expanded,
                    transfers = transfers,
                    batchDownload = batchDownload,
                    playbackState = playbackState,
                    saveDestinationNote = saveDestinationNote,
                    layout = layout,
                    onArtifactPlaybackToggle = onArtifactPlaybackToggle,
                    onArtifactPlaybackSeek = onArtifactPlaybackSeek,
                    onArtifactDownload = onArtifactDownload,
                    onArtifactBatchDownload = onArtifactBatchDownload,
                    onArtifactShare = onArtifactShare,
                    onArtifactOpen = onArtifactOpen,
                    onArtifactRename = onArtifactRename,
                    onArtifactDelete = onArtifactDelete,
                    onOpenSavedFolder = onOpenSavedFolder,
                    hasRowAction = hasRowAction,
                    canOpen = canOpen,
                    onOpenJob = onOpenJob,
                    onReprocessJob = onReprocessJob
                )
            }
        }
    }
}

/**
 * Centered job-level buttons. "在首页打开" is always shown, and "重新处理" only when item.canReprocess.
 * Both share one enabled flag.
 */
@Composable
internal fun HistoryRowActions(
    item: HistoryJobUi,
    canOpen: Boolean,
    onOpenJob: (String) -> Unit,
    onReprocessJob: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Opens this job on Home regardless of canExpand, so expandable rows can also be opened
        // from here.
        TextButton(
            onClick = { onOpenJob(item.id) },
            enabled = canOpen,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
        ) {
            HistoryOpenJobActionLabel()
        }
        // Hidden, not merely disabled, for jobs that cannot be reprocessed.
        if (item.canReprocess) {
            TextButton(
                onClick = { onReprocessJob(item.id) },
                enabled = canOpen,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) {
                HistoryReprocessActionLabel()
            }
        }
    }
}

/**
 * Pill-shaped label colored by tone. The when is used as an expression, so it must cover every
 * HistoryStatusTone, and a new tone needs a color pair here.
 */
@Composable
internal fun HistoryStatusChip(label: String, tone: HistoryStatusTone) {
    val (bg, fg) = when (tone) {
        HistoryStatusTone.Success -> Color(0xFFECFDF5) to emerald600
        HistoryStatusTone.Working -> Color(0xFFEFF6FF) to Color(0xFF2563EB)
        HistoryStatusTone.Queued -> Color(0xFFFFF7ED) to amber700
        HistoryStatusTone.Error -> Color(0xFFFEF2F2) to MaterialTheme.colorScheme.error
    }
    // A 999.dp corner radius is larger than half the chip height, so both ends render fully
    // rounded.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = bg,
        contentColor = fg
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            fontSize = 11.sp,
            lineHeight = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Title and count of the history header. With filters active the count reads as matches out of
 * all loaded jobs.
 */
@Composable
internal fun HistoryHeaderContent(
    filtersActive: Boolean,
    visibleItems: List<HistoryJobUi>,
    state: HomeUiState
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "最近任务",
            color = slate900,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 23.sp
        )
        // Example: 12 loaded jobs with 3 matching gives "筛选出 3 / 12 个任务"; with no filters active
        // it gives "共 12 个任务".
        Text(
            text = if (filtersActive) {
                "筛选出 ${visibleItems.size} / ${state.historyJobs.size} 个任务"
            } else {
                "共 ${state.historyJobs.size} 个任务"
            },
            color = slate500,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}

/**
 * Disabled while the list loads, so refreshes cannot overlap; the label follows the same flag.
 */
@Composable
internal fun HistoryRefreshButton(onRefresh: () -> Unit, state: HomeUiState) {
    // Reads the loading flag straight from state, like HistoryErrorPanel's retry button, so both
    // disable together.
    TextButton(
        onClick = onRefresh,
        enabled = !state.isLoadingHistory
    ) {
        Text(
            text = if (state.isLoadingHistory) "刷新中" else "刷新",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
internal fun HistorySearchLabel() {
    Text("搜索任务")
}

@Composable
internal fun HistorySearchPlaceholder() {
    Text("文件名、类型或状态")
}

/**
 * The contentDescription is null because the icon is decorative and the field label already names
 * the field.
 */
@Composable
internal fun HistorySearchLeadingIcon() {
    Icon(painter = painterResource(R.drawable.ic_search), contentDescription = null)
}

/**
 * A clear button, shown only while there is a query.
 */
@Composable
internal fun HistorySearchTrailingIcon(state: HomeUiState, onSearchQueryChange: (String) -> Unit) {
    // Clearing sends "" through the same callback as typing, so the state holder handles it like
    // any other edit.
    if (state.historySearchQuery.isNotEmpty()) {
        IconButton(onClick = { onSearchQueryChange("") }) {
            Text(text = "✕", color = slate500, fontSize = 16.sp)
        }
    }
}

@Composable
internal fun HistoryClearFiltersLabel() {
    Text("清除筛选")
}

/**
 * Takes the label function rather than a string so the dropdown's generic option type passes
 * through unchanged.
 */
@Composable
internal fun <T> HistoryFilterDropdownItemText(optionLabel: (T) -> String, option: T) {
    Text(optionLabel(option))
}

/**
 * Switches to the refreshing text while loading, matching the disabled state of its button.
 */
@Composable
internal fun HistoryRetryLabel(isLoading: Boolean) {
    Text(if (isLoading) "刷新中" else "重试")
}

@Composable
internal fun HistoryEmptyActionLabel(actionLabel: String) {
    Text(actionLabel)
}

/**
 * Label for the button that hands the job id to onOpenJob.
 */
@Composable
internal fun HistoryOpenJobActionLabel() {
    Text("在首页打开", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun HistoryReprocessActionLabel() {
    Text("重新处理", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * File name and meta line of one job.
 */
@Composable
internal fun HistoryJobInfo(item: HistoryJobUi, modifier: Modifier) {
    // Title wraps to at most two lines before an ellipsis; the meta line has no line limit.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = item.title,
            color = slate900,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 20.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = item.metaText,
            color = slate500,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}

/**
 * Status chip, then this row's running action (e.g. opening) or, for expandable rows, the
 * expanded indicator.
 */
@Composable
internal fun HistoryJobSide(
    layout: HomeResponsiveLayout,
    item: HistoryJobUi,
    actionLabel: String?,
    hasRowAction: Boolean,
    expanded: MutableState<Boolean>
) {
    // Stacked rows spread the chip and the indicator across the full width.
    Row(
        modifier = if (layout.stackCompactRows) Modifier.fillMaxWidth() else Modifier,
        horizontalArrangement = if (layout.stackCompactRows) Arrangement.SpaceBetween else Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The status chip always comes first, whether or not a second element follows it.
        HistoryStatusChip(item.statusLabel, item.statusTone)
        // A running action takes priority over the expand indicator, so the opening row shows its
        // label even when it can expand.
        if (hasRowAction && actionLabel != null) {
            Text(
                text = actionLabel,
                color = slate700,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp
            )
        } else if (item.canExpand) {
            // Example: artifactCount 3 while collapsed reads "3 个结果 ⌄", and after expanding reads
            // "3 个结果 ⌃".
            Text(
                text = "${item.artifactCount} 个结果 ${if (expanded.value) "⌃" else "⌄"}",
                color = slate500,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * The expanded results of a finished job, with the same row actions as the home results, and the
 * job-level actions (open on Home, reprocess), disabled while any job is opening or this row runs
 * its own action.
 */
@Composable
internal fun HistoryJobActions(
    item: HistoryJobUi,
    expanded: MutableState<Boolean>,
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
    hasRowAction: Boolean,
    canOpen: Boolean,
    onOpenJob: (String) -> Unit,
    onReprocessJob: (String) -> Unit
) {
    // Needs both the saved flag and canExpand. A row saved as expanded that can no longer expand
    // shows nothing. ownerId ties batch downloads and transfers in ResultsPanel to this job.
    AnimatedVisibility(visible = expanded.value && item.canExpand) {
        ResultsPanel(
            ownerId = item.id,
            artifacts = item.artifacts,
            transfers = transfers,
            batchDownload = batchDownload,
            playbackState = playbackState,
            saveDestinationNote = saveDestinationNote,
            layout = layout,
            onArtifactPlaybackToggle = onArtifactPlaybackToggle,
            onArtifactPlaybackSeek = onArtifactPlaybackSeek,
            onArtifactDownload = onArtifactDownload,
            onArtifactBatchDownload = onArtifactBatchDownload,
            onArtifactShare = onArtifactShare,
            onArtifactOpen = onArtifactOpen,
            onArtifactRename = onArtifactRename,
            onArtifactDelete = onArtifactDelete,
            onOpenSavedFolder = onOpenSavedFolder
        )
    }
    // Always drawn below the results, expanded or not. Its buttons stay disabled while any job is
    // opening or this row shows its own action.
    HistoryRowActions(
        item = item,
        canOpen = canOpen && !hasRowAction,
        onOpenJob = onOpenJob,
        onReprocessJob = onReprocessJob
    )
}
