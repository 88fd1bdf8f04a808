/*
 * Shows a consent dialog that cannot be dismissed by back press or outside taps, and lets the user
 * open legal documents from inside it. AnalyticsConsentDialog keeps which document is open in
 * remembered state. While a document is set, it renders the document viewer in place of the
 * consent dialog, and dismissing the viewer clears that state so the consent dialog comes back.
 * ConsentDialogContent stacks the title, a scrollable body, the links and the buttons. The link
 * and button helpers switch between row and column layouts based on the system font scale. The
 * accept and decline callbacks are handed straight to the buttons, and this code does not record
 * the choice itself.
 */
package com.zenlelix.mobile.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.zenlelix.mobile.ui.legal.LegalDocument
import com.zenlelix.mobile.ui.legal.LegalDocumentViewerDialog
import com.zenlelix.mobile.ui.theme.appCanvas
import com.zenlelix.mobile.ui.theme.blue600
import com.zenlelix.mobile.ui.theme.emerald600
import com.zenlelix.mobile.ui.theme.slate100
import com.zenlelix.mobile.ui.theme.slate600
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white

@Composable
fun AnalyticsConsentDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // This state is kept across recompositions but resets to null if the composable leaves
    // composition. Null means the consent dialog is shown.
    var openDocument by remember { mutableStateOf<LegalDocument?>(null) }
    openDocument?.let { document ->
        LegalDocumentViewerDialog(document = document, onDismiss = { openDocument = null })
        // Returning early means the consent Dialog is not composed while a document is open, so
        // only one dialog window is on screen at a time. Setting the state back to null recomposes
        // this function and shows the consent dialog again.
        return
    }

    // The empty onDismissRequest, together with disabled back press and outside taps, means the
    // dialog goes away only when the caller stops composing it. With usePlatformDefaultWidth off,
    // the Box below fills the window and applies its own width cap.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The width is capped at 400dp and the height at 680dp. On a 360dp-wide window, the
            // 24dp padding on each side leaves 312dp, so the surface fills that instead of
            // reaching the cap.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 400.dp)
                    .heightIn(max = 680.dp),
                shape = RoundedCornerShape(28.dp),
                color = appCanvas,
                contentColor = slate900,
                tonalElevation = 0.dp,
                shadowElevation = 8.dp
            ) {
                ConsentDialogContent(
                    onDocumentClick = { openDocument = it },
                    onAccept = onAccept,
                    onDecline = onDecline
                )
            }
        }
    }
}

@Composable
private fun ConsentDialogContent(
    onDocumentClick: (LegalDocument) -> Unit,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // At fontScale 1.3 or above, smaller sp sizes are used. Because sp already scales with
    // fontScale, 14.5sp at 1.3 renders at about 18.9dp, close to the 22dp the title has at scale
    // 1.
    val compactContent = LocalDensity.current.fontScale >= 1.3f
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With softWrap off and maxLines set to 1, the title stays on one line. Text that does not
        // fit is clipped rather than wrapped.
        Text(
            text = "用户协议与隐私保护提示",
            color = slate900,
            fontSize = if (compactContent) 14.5.sp else 22.sp,
            fontWeight = FontWeight.Black,
            lineHeight = if (compactContent) 20.sp else 29.sp,
            softWrap = false,
            maxLines = 1
        )
        Spacer(modifier = Modifier.heightIn(min = 18.dp))
        // weight(1f, fill = false) measures this column after its unweighted siblings and gives it
        // at most the leftover height, without stretching it. When the 680dp cap is reached, only
        // the body scrolls, while the title, links and buttons stay visible.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "感谢您使用气泡音。请在使用前仔细阅读并充分理解相关条款，特别是关于个人信息和隐私保护的内容。",
                color = slate600,
                fontSize = if (compactContent) 12.sp else 14.sp,
                lineHeight = if (compactContent) 19.sp else 23.sp
            )
            Text(
                text = "为了解 APP 的活跃情况、页面访问和功能使用效果并改进服务，Android 版可能处理必要的设备、系统、网络及功能使用信息；气泡音不会上传您的文件内容、文件名、任务标识或账号标识。",
                color = slate600,
                fontSize = if (compactContent) 12.sp else 14.sp,
                lineHeight = if (compactContent) 19.sp else 23.sp
            )
        }
        Spacer(modifier = Modifier.heightIn(min = 16.dp))
        ConsentAgreementLinks(onDocumentClick)
        Spacer(modifier = Modifier.heightIn(min = 16.dp))
        ConsentActions(onAccept, onDecline)
    }
}

@Composable
private fun ConsentAgreementLinks(onDocumentClick: (LegalDocument) -> Unit) {
    // This uses two thresholds. At 2.0 or above, the links stack vertically at 14sp. From 1.3 up
    // to 2.0, they stay in a row at 10.5sp, so at scale 1.5 they render at about 15.75dp. Below
    // 1.3, they use a row at 14sp.
    val fontScale = LocalDensity.current.fontScale
    val vertical = fontScale >= 2.0f
    val linkFontSize = if (fontScale >= 1.3f) 10.5.sp else 14.sp
    if (vertical) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text(text = "查看以下协议：", color = slate700, fontSize = 14.sp, lineHeight = 22.sp)
            ConsentDocumentLink("《用户协议》", blue600, LegalDocument.UserAgreement, onDocumentClick, 14.sp)
            ConsentDocumentLink("《隐私政策》", emerald600, LegalDocument.PrivacyPolicy, onDocumentClick, 14.sp)
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The line height stays at 22sp regardless of the link font size, so the row's height
            // does not shrink along with the smaller text.
            Text(text = "查看 ", color = slate700, fontSize = linkFontSize, lineHeight = 22.sp)
            ConsentDocumentLink("《用户协议》", blue600, LegalDocument.UserAgreement, onDocumentClick, linkFontSize)
            Text(text = " 和 ", color = slate700, fontSize = linkFontSize, lineHeight = 22.sp)
            ConsentDocumentLink("《隐私政策》", emerald600, LegalDocument.PrivacyPolicy, onDocumentClick, linkFontSize)
        }
    }
}

@Composable
private fun ConsentDocumentLink(
    text: String,
    color: Color,
    document: LegalDocument,
    onDocumentClick: (LegalDocument) -> Unit,
    fontSize: TextUnit
) {
    // clickable comes before padding, so the 6dp vertical padding counts as part of the tap area.
    // The semantics description is built from the document's entryTitle, which gives each link its
    // own spoken label.
    Text(
        text = text,
        modifier = Modifier
            .clickable { onDocumentClick(document) }
            .semantics { this.contentDescription = "查看${document.entryTitle}" }
            .padding(vertical = 6.dp),
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        lineHeight = 22.sp
    )
}

@Composable
private fun ConsentActions(onAccept: () -> Unit, onDecline: () -> Unit) {
    // This uses the same 2.0 threshold as ConsentAgreementLinks, so the links and the buttons
    // switch to a vertical layout together. The labels drop to 12sp from scale 1.3.
    val fontScale = LocalDensity.current.fontScale
    val vertical = fontScale >= 2.0f
    val fontSize = if (fontScale >= 1.3f) 12.sp else 14.sp
    if (vertical) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // In both layouts, decline comes first: above accept in the column and left of it in
            // the row. Decline uses the light slate colors and accept the dark ones.
            Button(
                onClick = onDecline,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = slate100, contentColor = slate700),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)
            ) {
                // The labels are held to one line with only 6dp of horizontal padding, so at large
                // font scales they are clipped rather than wrapped.
                Text(text = "不同意并退出", fontSize = fontSize, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
            }
            Button(
                onClick = onAccept,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = slate900, contentColor = white),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)
            ) {
                Text(text = "同意并继续", fontSize = fontSize, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on both buttons splits the row width equally after the 12dp gap. For
            // example, 312dp of surface width minus 40dp of column padding leaves 272dp, which
            // gives two 130dp buttons.
            Button(
                onClick = onDecline,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = slate100, contentColor = slate700),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)
            ) {
                Text(text = "不同意并退出", fontSize = fontSize, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
            }
            Button(
                onClick = onAccept,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = slate900, contentColor = white),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)
            ) {
                Text(text = "同意并继续", fontSize = fontSize, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
            }
        }
    }
}
