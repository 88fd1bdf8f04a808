/*
 * A parsed legal document: its title line and the ordered blocks after it.
 */
package com.zenlelix.mobile.ui.legal

internal data class LegalDocumentContent(
    val title: String,
    val blocks: List<LegalDocumentBlock>,
)
