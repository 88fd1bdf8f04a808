package com.zenlelix.mobile.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.mobile.R
import com.zenlelix.mobile.ui.home.HomeResponsiveLayout
import com.zenlelix.mobile.ui.home.HomeSourceFileUi
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.innerShape
import com.zenlelix.mobile.ui.home.panelShape
import com.zenlelix.mobile.ui.mine.MineUiState
import com.zenlelix.mobile.ui.theme.emerald600
import com.zenlelix.mobile.ui.theme.slate100
import com.zenlelix.mobile.ui.theme.slate50
import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white

/**
 * The workspace's selection is locked while an upload or a job runs; the runtime ignores type and
 * file changes then, so the screens disable them too.
 */
internal fun isSelectionLocked(status: HomeViewStatus): Boolean = status.isWorkspaceSelectionLocked()

/**
 * One numbered step of the home tab: a round index badge and a title above the step's content,
 * on the same bordered panel as the other tabs' sections.
 */
@Composable
fun StepPanel(
    index: String,
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = panelShape,
        color = white,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier
                .border(1.dp, Color(0xFFEEF2F7), panelShape)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(slate900),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(index, color = white, fontSize = 13.sp, fontWeight = FontWeight.Black, lineHeight = 16.sp)
                }
                Text(title, color = slate900, fontSize = 17.sp, fontWeight = FontWeight.Black, lineHeight = 22.sp)
            }
            content()
        }
    }
}

/**
 * The account's remaining quota, as the Mine tab's balance shows it: guests count jobs, signed-in
 * users count minutes.
 */
@Composable
fun QuotaStrip(mine: MineUiState) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = innerShape,
        color = white,
        contentColor = slate900,
    ) {
        Row(
            modifier = Modifier
                .border(1.dp, Color(0xFFEEF2F7), innerShape)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${mine.remainingLabel} ${mine.remainingValue} ${mine.remainingUnit}",
                modifier = Modifier.weight(1f),
                color = slate900,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 18.sp,
            )
            Text(
                text = mine.quotaNote,
                color = slate500,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * The chosen source file. Its one action picks another file through the music selector, and it is
 * offered only while the current file may be dropped (nothing running, no import in flight).
 */
@Composable
fun SelectedFileRow(
    file: HomeSourceFileUi,
    canChangeFile: Boolean,
    responsiveLayout: HomeResponsiveLayout,
    onMusicSelectorOpen: () -> Unit,
) {
    val info: @Composable (Modifier) -> Unit = { infoModifier ->
        Row(
            modifier = infoModifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(slate50),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_list_music),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = slate700,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = file.displayName,
                    color = slate900,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (file.metaText.isNotBlank()) {
                    Text(file.metaText, color = slate500, fontSize = 12.sp, lineHeight = 16.sp)
                }
            }
        }
    }
    val action: @Composable (Modifier) -> Unit = { actionModifier ->
        TextButton(onClick = onMusicSelectorOpen, enabled = canChangeFile, modifier = actionModifier) {
            Text("更换文件", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = innerShape,
        color = white,
        contentColor = slate900,
    ) {
        if (responsiveLayout.stackCompactRows) {
            Column(
                modifier = Modifier
                    .border(1.dp, Color(0xFFE2E8F0), innerShape)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                info(Modifier.fillMaxWidth())
                action(Modifier.fillMaxWidth())
            }
        } else {
            Row(
                modifier = Modifier
                    .border(1.dp, Color(0xFFE2E8F0), innerShape)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                info(Modifier.weight(1f))
                action(Modifier)
            }
        }
    }
}

/**
 * The workspace's error and notice lines. Either one is drawn only when it is set.
 */
@Composable
fun StatusMessages(state: HomeUiState) {
    state.errorMessage?.let { message ->
        StatusMessage(message, Color(0xFFFEF2F2), MaterialTheme.colorScheme.error)
    }
    state.noticeMessage?.let { message ->
        StatusMessage(message, Color(0xFFECFDF5), emerald600)
    }
}

@Composable
private fun StatusMessage(message: String, background: Color, content: Color) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = innerShape,
        color = background,
        contentColor = content,
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Reprocesses the finished job. While a job action runs, the button is disabled and shows that
 * action's label.
 */
@Composable
fun RebuildTaskButton(
    state: HomeUiState,
    onReprocessJob: () -> Unit,
) {
    Button(
        onClick = onReprocessJob,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = state.currentJob != null && !state.jobActionInProgress,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = slate100,
            contentColor = slate700,
            disabledContainerColor = slate50,
            disabledContentColor = slate500,
        ),
    ) {
        Text(
            text = state.jobActionLabel?.takeIf { state.jobActionInProgress } ?: "重新处理",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
