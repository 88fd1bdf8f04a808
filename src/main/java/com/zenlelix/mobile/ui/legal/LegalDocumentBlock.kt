/*
 * Pairs one line of legal-document text with its display style.
 */
package com.zenlelix.mobile.ui.legal

internal data class LegalDocumentBlock(
    val text: String,
    val style: LegalDocumentBlockStyle,
)
