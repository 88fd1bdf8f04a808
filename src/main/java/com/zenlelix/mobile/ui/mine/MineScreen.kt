/*
 * Builds the account tab from a HomeUiState. MineScreen reads state.mine once and stacks these
 * parts in a 12 dp spaced column: the profile, an optional error banner, the balance, purchase,
 * reward, ledger, about and agreement sections, then a centered footer. Sections whose rows can
 * wrap also take the HomeResponsiveLayout. Its stackCompactRows flag picks either a vertical
 * Column with fillMaxWidth children or a horizontal Row that splits width with weight(1f). User
 * actions leave through the callbacks handed to MineScreen. The state held here is each
 * collapsible section's expanded flag and the agreement dialog's open document.
 */
package com.zenlelix.mobile.ui.mine

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.home.HomeResponsiveLayout
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.innerShape
import com.zenlelix.mobile.ui.home.panelShape
import com.zenlelix.mobile.ui.legal.LegalDocument
import com.zenlelix.mobile.ui.legal.LegalDocumentViewerDialog
import com.zenlelix.mobile.ui.theme.amber700
import com.zenlelix.mobile.ui.theme.emerald600
import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate600
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white

@Composable
fun MineScreen(
    state: HomeUiState,
    layout: HomeResponsiveLayout,
    onRefresh: () -> Unit,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onMiniProgramPurchase: () -> Unit,
) {
    // Read once, so every section below renders from the same MineUiState in this composition.
    val mine = state.mine
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The login and logout callbacks reach only the profile section; the purchase callback
        // reaches only the purchase section.
        MineProfileSection(mine, layout, onLogin = onLogin, onLogout = onLogout)
        // The banner is composed only while errorMessage is non-null. It draws on a fixed pale
        // background with the theme's error colour as content colour.
        mine.errorMessage?.let { errorMessage ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = innerShape,
                color = Color(0xFFFEF2F2),
                contentColor = MaterialTheme.colorScheme.error,
            ) {
                Text(
                    text = errorMessage,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 17.sp,
                )
            }
        }
        MineBalanceSection(mine, layout)
        MineMiniProgramPurchaseSection(
            mine = mine,
            layout = layout,
            onPurchase = onMiniProgramPurchase,
        )
        MineRewardSection(mine, layout)
        MineLedgerSection(mine)
        MineAboutSection(mine)
        MineAgreementSection()
        // A tighter 4 dp column, so the three footer lines read as one block under the sections.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // This bold 12 sp line leads the footer; the two fixed registration strings after it
            // use smaller, non-bold type.
            Text(
                text = "失败任务不扣时间",
                modifier = Modifier.fillMaxWidth(),
                color = slate500,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
            Text(
                text = "冀ICP备2026011593号",
                modifier = Modifier.fillMaxWidth(),
                color = slate500,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
            )
            Text(
                text = "冀公网安备13082402000080号",
                modifier = Modifier.fillMaxWidth(),
                color = slate500,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
            )
        }
    }
}

@Composable
fun MineAgreementSection() {
    // Null means no dialog. Plain remember is not saved, so a configuration change closes any open
    // document.
    var openDocument by remember { mutableStateOf<LegalDocument?>(null) }
    MineSection {
        // One row per LegalDocument constant, in declaration order. A divider goes before every
        // row except the first, so three documents give two dividers.
        LegalDocument.entries.forEachIndexed { index, document ->
            if (index > 0) {
                HorizontalDivider(color = Color(0xFFEEF2F7), thickness = 1.dp)
            }
            // Storing the clicked document recomposes this section, and the dialog below then
            // appears for it.
            MineAgreementRow(document = document, onClick = { openDocument = document })
        }
    }
    // Dismissing sets the state back to null, which removes the dialog. Clicking another row only
    // swaps the document shown.
    openDocument?.let { document ->
        LegalDocumentViewerDialog(
            document = document,
            onDismiss = { openDocument = null },
        )
    }
}

@Composable
private fun MineAgreementRow(
    document: LegalDocument,
    onClick: () -> Unit,
) {
    // heightIn keeps each row at least 48 dp tall as a touch target. clip comes before clickable
    // so the press ripple is cut to innerShape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(innerShape)
            .clickable(onClick = onClick)
            .semantics {
                // Gives the row a spoken label built from a fixed "view" prefix plus the
                // document's entryTitle.
                contentDescription = "查看${document.entryTitle}"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = document.entryTitle,
            color = slate900,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 21.sp,
        )
        Text(
            text = "查看",
            color = slate600,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
        )
    }
}

@Composable
fun MineProfileSection(
    mine: MineUiState,
    layout: HomeResponsiveLayout,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
) {
    MineSection {
        // Narrow layouts put the actions under the profile text; wider ones put them at the right
        // end of the same row.
        if (layout.stackCompactRows) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                MineProfileMain(mine, Modifier.fillMaxWidth())
                MineProfileActions(layout, mine, onLogout = onLogout, onLogin = onLogin)
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In this Row, weight(1f) gives the main part the width beside the actions; in the
                // stacked Column a weight would divide height, so that branch passes fillMaxWidth.
                MineProfileMain(mine, Modifier.weight(1f))
                MineProfileActions(layout, mine, onLogout = onLogout, onLogin = onLogin)
            }
        }
    }
}

@Composable
fun MineBalanceSection(
    mine: MineUiState,
    layout: HomeResponsiveLayout,
) {
    // A dark panel with white content and a 4 dp shadow. Zero tonal elevation keeps the slate
    // colour from being tinted.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = panelShape,
        color = slate900,
        contentColor = white,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
    ) {
        if (layout.stackCompactRows) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Numbers become text through string templates. The remaining unit comes from
                // state, while the gift metric always uses the fixed minutes unit.
                MineMetric(
                    mine.remainingLabel,
                    "${mine.remainingValue}",
                    mine.remainingUnit,
                    Modifier.fillMaxWidth(),
                )
                MineMetricDivider(false)
                MineMetric(
                    mine.todayGiftLabel,
                    "${mine.todayGiftMinutes}",
                    "分钟",
                    Modifier.fillMaxWidth(),
                )
            }
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Two weight(1f) metrics split the width left after the divider and spacing into
                // equal halves.
                MineMetric(
                    mine.remainingLabel,
                    "${mine.remainingValue}",
                    mine.remainingUnit,
                    Modifier.weight(1f),
                )
                MineMetricDivider(true)
                MineMetric(
                    mine.todayGiftLabel,
                    "${mine.todayGiftMinutes}",
                    "分钟",
                    Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
fun MineMiniProgramPurchaseSection(
    mine: MineUiState,
    layout: HomeResponsiveLayout,
    onPurchase: () -> Unit,
) {
    MineSection {
        // The subtitle joins price and size; a price of 6 and 60 minutes gives "¥6 / 60分钟".
        MineSectionHeader(
            title = "购买分钟包",
            subtitle = "¥${mine.packagePrice} / ${mine.packageMinutes}分钟",
        )
        // Same switch as the profile: stacked copy above the button, or copy taking the width
        // beside it.
        if (layout.stackCompactRows) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MiniProgramPurchaseCopy(mine, Modifier.fillMaxWidth())
                MineMiniProgramLaunchButton(layout, mine, onPurchase)
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                MiniProgramPurchaseCopy(mine, Modifier.weight(1f))
                MineMiniProgramLaunchButton(layout, mine, onPurchase)
            }
        }
    }
}

@Composable
fun MineRewardSection(
    mine: MineUiState,
    layout: HomeResponsiveLayout,
) {
    // rememberSaveable keeps this flag across configuration changes, unlike the ledger and about
    // flags. It starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    MineSection {
        MineExpandableHeader(
            title = "每日登录奖励",
            expanded = expanded,
            subtitleColor = if (mine.dailyRewardClaimed) emerald600 else amber700,
            subtitle = mine.dailyRewardStatus,
            onClick = { expanded = !expanded },
        )
        // The details are composed only while expanded, plus the exit animation, so collapsing
        // drops them from the tree.
        AnimatedVisibility(visible = expanded) {
            MineRewardDetails(layout, mine)
        }
    }
}

@Composable
fun MineLedgerSection(mine: MineUiState) {
    // Unlike the other collapsible sections, the ledger starts open. Since the flag is plain
    // remember, it opens again after recreation.
    var expanded by remember { mutableStateOf(true) }
    MineSection {
        MineExpandableHeader(
            title = "额度明细",
            expanded = expanded,
            onClick = { expanded = !expanded },
        )
        AnimatedVisibility(visible = expanded) {
            MineLedgerDetails(mine)
        }
    }
}

@Composable
fun MineAboutSection(mine: MineUiState) {
    // Collapsed by default and not saved, so it closes again after recreation.
    var expanded by remember { mutableStateOf(false) }
    MineSection {
        MineExpandableHeader(
            title = "关于气泡音",
            expanded = expanded,
            onClick = { expanded = !expanded },
        )
        AnimatedVisibility(visible = expanded) {
            MineAboutDetails(mine)
        }
    }
}

@Composable
fun MineDebugSection(
    state: HomeUiState,
    layout: HomeResponsiveLayout,
    onRefresh: () -> Unit,
) {
    MineSection {
        // A blank flavor, empty or whitespace only, shows "unknown" instead.
        MineSectionHeader(
            title = "调试信息",
            subtitle = state.flavor.ifBlank { "unknown" },
        )
        InfoLine("接口", state.apiBaseUrl, layout)
        InfoLine("匿名身份", state.cookieStorageLabel, layout)
        // The warning line exists only when cookieStorageWarning is non-null.
        state.cookieStorageWarning?.let { warning ->
            Text(
                text = warning,
                color = amber700,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        // Refresh is disabled while a load, logout or purchase is running, so it cannot overlap
        // another account operation.
        TextButton(
            onClick = onRefresh,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.mine.isLoading &&
                !state.mine.isLogoutInProgress &&
                !state.mine.isPurchaseInProgress,
        ) {
            // Since a running load also disables the button, the in-progress label only ever shows
            // on a disabled button.
            Text(if (state.mine.isLoading) "刷新中" else "刷新")
        }
    }
}

/**
 * Avatar, name, account badge and user ID of the profile section, with the login status line
 * while a login runs or after it fails. Only a signed-in ID can be copied.
 */
@Composable
fun MineProfileMain(mine: MineUiState, modifier: Modifier) {
    // The caller decides the width: weight(1f) beside the actions in a row, fillMaxWidth when
    // stacked.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar's active look follows the signed-in flag.
        AccountAvatar(active = mine.isAuthenticated, size = 52.dp, iconSize = 26.dp)
        // Name, badge and ID stack, so a wide action button beside them never squeezes the badge.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = mine.userName,
                color = slate900,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 23.sp,
            )
            // The badge is amber for a signed-in account and slate otherwise.
            MineStatusChip(mine.accountBadge, if (mine.isAuthenticated) amber700 else slate500)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only a signed-in ID gets the "ID " prefix. Otherwise userId is shown as is,
                // whatever text the state put there.
                Text(
                    text = if (mine.isAuthenticated) "ID ${mine.userId}" else mine.userId,
                    color = slate500,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
                if (mine.isAuthenticated) {
                    AccountIdCopyButton(mine.userId)
                }
            }
            // The status line is added only while loginStatusText is non-null, so the block is one
            // line shorter when it is null.
            mine.loginStatusText?.let { statusText ->
                Text(statusText, color = slate600, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
            }
        }
    }
}

/**
 * What the mini-program purchase does, and why it cannot start when it cannot.
 */
@Composable
fun MiniProgramPurchaseCopy(mine: MineUiState, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "在微信小程序中完成购买，返回气泡音后自动刷新额度。",
            color = slate700,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        // Both flags are checked. While a launch is running the reason stays hidden even if
        // canStart is false; it shows only when canStart is false and no launch is in progress.
        if (!mine.miniProgramPurchaseCanStart && !mine.isMiniProgramLaunchInProgress) {
            Text(
                text = mine.miniProgramPurchaseDisabledReason,
                color = amber700,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
            )
        }
    }
}

@Composable
fun MineRewardDetails(layout: HomeResponsiveLayout, mine: MineUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Free-form reward text first, then two label and value lines laid out by InfoLine for the
        // current layout.
        Text(mine.dailyRewardText, color = slate600, fontSize = 13.sp, lineHeight = 19.sp)
        // Here the count and unit are joined with a space into one value, unlike the balance
        // metric, which passes the unit on its own.
        InfoLine(mine.todayGiftLabel, "${mine.todayGiftMinutes} 分钟", layout)
        // The status string is the same one the reward header shows as its coloured subtitle.
        InfoLine("领取状态", mine.dailyRewardStatus, layout)
    }
}

/**
 * The quota ledger rows, or the empty text when there are none.
 */
@Composable
fun MineLedgerDetails(mine: MineUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // An empty list shows only ledgerEmptyText, with no dividers.
        if (mine.ledgerItems.isEmpty()) {
            Text(mine.ledgerEmptyText, color = slate500, fontSize = 12.sp, lineHeight = 17.sp)
        } else {
            // Rows keep list order; a divider goes before each row except the first, matching the
            // agreement list.
            mine.ledgerItems.forEachIndexed { index, item ->
                if (index > 0) {
                    HorizontalDivider(color = Color(0xFFEEF2F7), thickness = 1.dp)
                }
                MineLedgerRow(item)
            }
        }
    }
}

@Composable
fun MineAboutDetails(mine: MineUiState) {
    // aboutText is shown as one paragraph, with no layout switch.
    Text(mine.aboutText, color = slate600, fontSize = 13.sp, lineHeight = 20.sp)
}
