/*
 * Builds the reusable Compose pieces of the mine screen: a bordered white panel, plain and
 * expandable section headers, light-on-dark metric blocks with dividers, ledger rows, status
 * chips, an account avatar, a copy-ID button and a debug connection panel. Every composable here
 * is driven by its parameters, except the copy button, which keeps its own short-lived copied
 * flag. DebugConnectionPanel reads HomeUiState and HomeResponsiveLayout and hands its rows to
 * ConnectionChip and InfoLine. Shapes and colors come from the home and theme packages, so
 * changing those restyles every piece here.
 */
package com.zenlelix.mobile.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.mobile.R
import com.zenlelix.mobile.ui.home.HomeResponsiveLayout
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.innerShape
import com.zenlelix.mobile.ui.home.panelShape
import com.zenlelix.mobile.ui.theme.amber700
import com.zenlelix.mobile.ui.theme.emerald600
import com.zenlelix.mobile.ui.theme.neutralBorder
import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white
import kotlinx.coroutines.delay

/**
 * Puts caller content in a white panel with a 1dp shadow. The border is drawn on the inner Column
 * before the 14dp padding, so children sit inside the border. Through ColumnScope the children are
 * stacked 10dp apart.
 */
@Composable
fun MineSection(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = panelShape,
        color = white,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier
                .border(1.dp, Color(0xFFEEF2F7), panelShape)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/**
 * SpaceBetween pushes the optional subtitle to the right edge. When subtitle is null, only the
 * title is drawn, at the start.
 */
@Composable
fun MineSectionHeader(title: String, subtitle: String? = null, subtitleColor: Color = slate500) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, color = slate900, fontSize = 16.sp, fontWeight = FontWeight.Black, lineHeight = 21.sp)
        if (subtitle != null) {
            Text(subtitle, color = subtitleColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, lineHeight = 16.sp)
        }
    }
}

/**
 * The row keeps no open state of its own. The caller must flip expanded in onClick, or neither the
 * caret nor the spoken description will change.
 */
@Composable
fun MineExpandableHeader(
    title: String,
    expanded: Boolean,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    subtitleColor: Color = slate500,
    onClick: () -> Unit,
) {
    // heightIn keeps the tap target at least 48dp tall. clip comes before clickable so the press
    // ripple stays within innerShape, and the trailing 2dp padding falls inside the clickable
    // area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(innerShape)
            .semantics(mergeDescendants = false) {
                // Screen readers hear the title followed by a state word chosen from expanded.
                // With mergeDescendants = false, the child texts stay as separate nodes.
                contentDescription = "$title，${if (expanded) "已展开" else "已收起"}"
            }
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = slate900, fontSize = 16.sp, fontWeight = FontWeight.Black, lineHeight = 21.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = subtitleColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    lineHeight = 16.sp,
                )
            }
            // The caret glyph points up when expanded and down when collapsed.
            Text(
                text = if (expanded) "⌃" else "⌄",
                color = slate500,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Draws no background of its own, and its text is white or light tints, so it needs the caller to
 * supply a dark surface.
 */
@Composable
fun MineMetric(label: String, value: String, unit: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = Color(0xFFCBD5E1), fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
        // Bottom alignment rests the 13sp unit on the same baseline area as the 30sp value instead
        // of centring it.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(value, color = white, fontSize = 30.sp, fontWeight = FontWeight.Black, lineHeight = 34.sp)
            Text(unit, color = Color(0xFFE2E8F0), fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
        }
    }
}

/**
 * vertical = true gives a 1dp by 48dp bar for metrics placed side by side. false gives a
 * full-width 1dp rule for stacked metrics. Both use white at 18% alpha.
 */
@Composable
fun MineMetricDivider(vertical: Boolean) {
    Box(
        modifier = if (vertical) {
            Modifier.width(1.dp).height(48.dp).background(white.copy(alpha = 0.18f))
        } else {
            Modifier.fillMaxWidth().height(1.dp).background(white.copy(alpha = 0.18f))
        },
    )
}

@Composable
fun MineLedgerRow(item: MineLedgerItemUi) {
    // The when has no else branch, so a new MineLedgerTone value would need its own color here
    // before this compiles.
    val amountColor = when (item.tone) {
        MineLedgerTone.Credit -> emerald600
        MineLedgerTone.Debit -> MaterialTheme.colorScheme.error
        MineLedgerTone.Neutral -> slate500
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives the title column whatever width the amount leaves, so a long title
        // wraps instead of pushing the amount off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.title, color = slate900, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
            Text(item.timeLabel, color = slate500, fontSize = 12.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.width(12.dp))
        Text(
            item.amountText,
            color = amountColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.End,
            lineHeight = 18.sp,
        )
    }
}

/**
 * A 999dp corner radius is larger than the chip's height, so both ends render as full semicircles.
 * The fill is the given color at 11% alpha, and the text uses the full color.
 */
@Composable
fun MineStatusChip(label: String, color: Color) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = color.copy(alpha = 0.11f),
        contentColor = color,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        )
    }
}

/**
 * active switches tint, fill and border together to the amber set; otherwise it uses slate, white
 * and neutralBorder. iconSize is set apart from size, so callers choose how much of the circle the
 * icon fills.
 */
@Composable
fun AccountAvatar(active: Boolean, size: Dp, iconSize: Dp) {
    val tint = if (active) amber700 else slate700
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (active) Color(0xFFFEF3C7) else white)
            .border(1.dp, if (active) Color(0xFFFDE68A) else neutralBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_user_round),
            contentDescription = "气泡音账号",
            modifier = Modifier.size(iconSize),
            tint = tint,
        )
    }
}

@Composable
fun AccountIdCopyButton(id: String) {
    val clipboard = LocalClipboardManager.current
    // remember keeps copied across recompositions, but the flag starts again at false if the
    // button leaves composition.
    var copied by remember { mutableStateOf(false) }
    // Reset the copied label after a short delay.
    LaunchedEffect(copied) {
        // The effect is keyed on copied. Setting it to true starts a 1500ms wait, and the reset to
        // false relaunches the effect, which then does nothing. A second tap while copied is still
        // true keeps the same key, so the wait is not restarted.
        if (copied) { delay(1500); copied = false }
    }
    // heightIn(min = 0.dp) and the small content padding let the button shrink below TextButton's
    // default minimum so it fits inline.
    TextButton(
        onClick = {
            clipboard.setText(AnnotatedString(id))
            copied = true
        },
        modifier = Modifier.heightIn(min = 0.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Text(
            if (copied) "已复制" else "复制ID",
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A read-only diagnostics view over HomeUiState plus a refresh action. Each value is laid out by
 * InfoLine according to layout.
 */
@Composable
fun DebugConnectionPanel(
    state: HomeUiState,
    layout: HomeResponsiveLayout,
    onRefreshConnection: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = panelShape,
        color = white,
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .border(1.dp, Color(0xFFEEF2F7), panelShape)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("调试连接", color = slate900, fontSize = 15.sp, fontWeight = FontWeight.Black)
                ConnectionChip(state)
            }
            // A blank flavor is shown as unknown rather than as an empty value.
            InfoLine("环境", state.flavor.ifBlank { "unknown" }, layout)
            InfoLine("接口", state.apiBaseUrl, layout)
            InfoLine("匿名身份", state.cookieStorageLabel, layout)
            // The storage warning adds a line only when it is non-null; the same holds for
            // connectionError below.
            state.cookieStorageWarning?.let { warning ->
                Text(warning, color = amber700, fontSize = 12.sp)
            }
            InfoLine("能力", "${state.operationPresetCount} 个 preset", layout)
            InfoLine("最近任务", "${state.recentJobs.size} 个", layout)
            InfoLine("最后刷新", state.lastCheckedAt ?: "尚未刷新", layout)
            state.connectionError?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            // The button is disabled while isCheckingConnection is true, so this panel cannot
            // start an overlapping check. The button content is built by
            // connectionTestButtonContent from the same state.
            TextButton(onClick = onRefreshConnection, enabled = !state.isCheckingConnection) {
                connectionTestButtonContent(state)
            }
        }
    }
}

@Composable
fun ConnectionChip(state: HomeUiState) {
    // Branch order matters. An in-progress check wins over the last isConnected result, so
    // retrying after a failure shows the checking label. A null isConnected with no check running
    // falls through to the not-yet-refreshed label.
    val (label, color) = when {
        state.isCheckingConnection -> "连接中" to amber700
        state.isConnected == true -> "已连接" to emerald600
        state.isConnected == false -> "连接失败" to MaterialTheme.colorScheme.error
        else -> "尚未刷新" to slate500
    }
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = color.copy(alpha = 0.1f),
        contentColor = color,
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun InfoLine(label: String, value: String, layout: HomeResponsiveLayout) {
    // When stackCompactRows is true, the label sits above the value and the value may wrap to 4
    // lines before the ellipsis. Otherwise label and value share one row, with the value limited
    // to 2 lines.
    if (layout.stackCompactRows) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(label, color = slate500, fontSize = 12.sp, lineHeight = 16.sp)
            Text(
                value,
                color = slate700,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, color = slate500, fontSize = 12.sp, lineHeight = 16.sp)
            // The 12dp spacer keeps a minimum gap when a long value fills the row next to the
            // label.
            Spacer(Modifier.width(12.dp))
            Text(
                value,
                color = slate700,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
