/*
 * Shows a legal document in a full-screen dialog by reading its raw resource text, parsing it with
 * LegalDocumentParser and rendering the title and styled blocks. The outer composable loads and
 * caches the parsed content and wraps it in a Dialog and Surface. The content composable lays out
 * a title bar above a lazy list, and each block's style picks its color, size, line height and
 * weight. A single onDismiss callback serves both the dialog's own dismiss requests and the close
 * button.
 */
package com.zenlelix.mobile.ui.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenlelix.mobile.ui.theme.slate500
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white

@Composable
internal fun LegalDocumentViewerDialog(
    document: LegalDocument,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the document and the resources, so the raw file is read and parsed again only when
    // one of them changes. Recompositions reuse the parsed result, although the first read runs
    // synchronously during composition.
    val content = remember(document, context.resources) {
        // use closes the reader even when parsing throws. openRawResource throws
        // Resources.NotFoundException for an unknown id.
        context.resources.openRawResource(document.resourceId).bufferedReader().use { reader ->
            LegalDocumentParser.parse(reader.readText())
        }
    }

    // Back presses and outside taps reach onDismiss through onDismissRequest, so callers must hide
    // the dialog there.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = white,
            contentColor = slate900
        ) {
            LegalDocumentViewerContent(
                content = content,
                onDismiss = onDismiss,
                document = document
            )
        }
    }
}

/**
 * A title bar with the close button above the scrolling document blocks.
 */
@Composable
private fun LegalDocumentViewerContent(
    content: LegalDocumentContent,
    onDismiss: () -> Unit,
    document: LegalDocument
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the title all remaining width, keeping the close button pinned at the
            // row's end even when the title is long.
            Text(
                text = content.title,
                modifier = Modifier.weight(1f),
                color = slate900,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.semantics { contentDescription = "关闭${document.entryTitle}" },
                content = closeIconText
            )
        }
        HorizontalDivider()
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Without item keys, list items are tracked by position in content.blocks.
            items(content.blocks) { block -> LegalDocumentText(block) }
        }
    }
}

@Composable
private fun LegalDocumentText(block: LegalDocumentBlock) {
    // These when expressions list every style with no else branch, so adding a style fails
    // compilation until all four mappings cover it.
    val color = when (block.style) {
        LegalDocumentBlockStyle.Metadata -> slate500
        LegalDocumentBlockStyle.SectionHeading,
        LegalDocumentBlockStyle.Subheading -> slate900
        LegalDocumentBlockStyle.Body -> slate700
    }
    val fontSize = when (block.style) {
        LegalDocumentBlockStyle.Metadata -> 12.sp
        LegalDocumentBlockStyle.SectionHeading -> 16.sp
        LegalDocumentBlockStyle.Subheading -> 14.sp
        LegalDocumentBlockStyle.Body -> 13.sp
    }
    val lineHeight = when (block.style) {
        LegalDocumentBlockStyle.Metadata -> 16.sp
        LegalDocumentBlockStyle.SectionHeading -> 21.sp
        LegalDocumentBlockStyle.Subheading -> 19.sp
        LegalDocumentBlockStyle.Body -> 20.sp
    }
    val fontWeight = when (block.style) {
        LegalDocumentBlockStyle.Metadata,
        LegalDocumentBlockStyle.Body -> FontWeight.Normal
        LegalDocumentBlockStyle.SectionHeading -> FontWeight.Black
        LegalDocumentBlockStyle.Subheading -> FontWeight.Bold
    }

    Text(
        text = block.text,
        modifier = if (block.style == LegalDocumentBlockStyle.SectionHeading) {
            Modifier.padding(top = 8.dp)
        } else {
            Modifier
        },
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = lineHeight
    )
}
