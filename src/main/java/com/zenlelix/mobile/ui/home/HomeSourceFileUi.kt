/*
 * A display name plus one joined metadata line for the source-file card.
 */
package com.zenlelix.mobile.ui.home

data class HomeSourceFileUi(
    val displayName: String,
    val metaText: String,
)
