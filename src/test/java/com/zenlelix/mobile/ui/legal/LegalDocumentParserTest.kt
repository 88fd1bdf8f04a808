/*
 * Parses every shipped raw legal document and one crafted string with LegalDocumentParser. It
 * checks that the title is the first non-blank line, trimmed, and that each later line gets the
 * style of the first pattern it matches. It also checks that a source with no non-blank line
 * throws IllegalArgumentException.
 */
package com.zenlelix.mobile.ui.legal

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalDocumentParserTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun shippedDocumentsParseWithTitleDateSectionsAndItems() {
        LegalDocument.entries.forEach { document ->
            val content = context.resources.openRawResource(document.resourceId).bufferedReader().use {
                LegalDocumentParser.parse(it.readText())
            }
            assertTrue(content.title.isNotBlank())
            val styles = content.blocks.map { it.style }.toSet()
            // Each shipped document must use every block style at least once.
            assertEquals(LegalDocumentBlockStyle.entries.toSet(), styles)
            assertEquals(LegalDocumentBlockStyle.Metadata, content.blocks.first().style)
        }
    }

    @Test
    fun classifiesLinesByTheirFirstMatchingPattern() {
        val content = LegalDocumentParser.parse(
            "\n  标题  \r\n更新日期：2026年1月1日\n\n三、适用范围\n1. 定义\n1.5倍速度\n更新日期:半角冒号\n",
        )
        assertEquals("标题", content.title)
        // Blank lines give no block, so five lines after the title give five styles. The two Body
        // results show that 1.5倍速度 is not a subheading and that a half-width colon does not make a
        // metadata line.
        assertEquals(
            listOf(
                LegalDocumentBlockStyle.Metadata,
                LegalDocumentBlockStyle.SectionHeading,
                LegalDocumentBlockStyle.Subheading,
                LegalDocumentBlockStyle.Body,
                LegalDocumentBlockStyle.Body,
            ),
            content.blocks.map { it.style },
        )
    }

    @Test(expected = IllegalArgumentException::class)
    fun blankSourceHasNoTitle() {
        LegalDocumentParser.parse(" \n\t\n")
    }
}
