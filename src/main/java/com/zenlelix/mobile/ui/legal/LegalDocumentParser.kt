/*
 * Turns raw legal-document text into a title and a list of styled blocks by matching each line
 * against regular expressions. Line endings are normalized, and the first non-blank line becomes
 * the title. Every later non-blank line is trimmed and styled by the first pattern it matches,
 * falling back to body text.
 */
package com.zenlelix.mobile.ui.legal

internal object LegalDocumentParser {
    private val chineseSectionHeading = Regex("""^[一二三四五六七八九十百]+、.+""")
    private val numberedSubheading = Regex("""^\d+\.\s+.+""")
    private val metadata = Regex("""^(更新日期|生效日期)：.+""")

    fun parse(source: String): LegalDocumentContent {
        val lines = source.replace("\r\n", "\n").replace('\r', '\n').lines()
        // The first non-blank line is the document title.
        val titleIndex = lines.indexOfFirst { it.isNotBlank() }
        // Empty or all-blank input throws IllegalArgumentException instead of producing an
        // untitled document.
        require(titleIndex >= 0) { "Legal document must include a title" }

        val blocks = lines.drop(titleIndex + 1)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { line ->
                LegalDocumentBlock(
                    text = line,
                    style = when {
                        // Order matters: metadata is tried first, then Chinese-numeral headings,
                        // then numbered subheadings. A line takes the style of the earliest
                        // pattern it matches.
                        metadata.matches(line) -> LegalDocumentBlockStyle.Metadata
                        chineseSectionHeading.matches(line) -> LegalDocumentBlockStyle.SectionHeading
                        numberedSubheading.matches(line) -> LegalDocumentBlockStyle.Subheading
                        else -> LegalDocumentBlockStyle.Body
                    },
                )
            }
        // The title is taken from the untrimmed line list, so it is trimmed here separately.
        return LegalDocumentContent(lines[titleIndex].trim(), blocks)
    }
}
