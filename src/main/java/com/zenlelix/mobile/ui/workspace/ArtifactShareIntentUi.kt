/*
 * Same four fields as ArtifactOpenIntentUi but a distinct type, so values of the two never compare
 * equal.
 */
package com.zenlelix.mobile.ui.workspace

data class ArtifactShareIntentUi(
    val requestId: String,
    val uri: String,
    val mimeType: String,
    val filename: String,
)
