/*
 * Snapshot of a batch run. processed caps completed plus failed at total, and the running label
 * shows at least 1, so 0 of 4 reads 1/4.
 */
package com.zenlelix.mobile.ui.home

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

data class ArtifactBatchDownloadUi(
    val total: Int,
    val completed: Int,
    val failed: Int,
    val isRunning: Boolean,
    val message: String? = null,
) {
    val processed: Int
        get() = (completed + failed).coerceAtMost(total)

    val buttonLabel: String
        get() =
            if (isRunning) {
                "下载中 ${processed.coerceAtLeast(1)}/$total"
            } else {
                "下载全部结果"
            }
}
