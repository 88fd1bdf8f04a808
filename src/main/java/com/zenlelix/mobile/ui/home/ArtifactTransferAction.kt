/*
 * Transfer kinds, each with the short label used when it fails.
 */
package com.zenlelix.mobile.ui.home

internal enum class ArtifactTransferAction(val failureLabel: String) {
    Download("下载失败"),
    Share("分享失败");
}
