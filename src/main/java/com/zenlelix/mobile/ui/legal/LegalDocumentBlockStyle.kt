/*
 * The four styles the parser can assign to a document line.
 */
package com.zenlelix.mobile.ui.legal

internal enum class LegalDocumentBlockStyle { Metadata, SectionHeading, Subheading, Body }
