/*
 * Builds batch-download plans and the UI states shown during and after a batch run. plan dedupes
 * artifacts by id, keeps those with a non-blank download URL, and separates those not yet saved;
 * running, finished and allSaved wrap counts into ArtifactBatchDownloadUi values.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.ui.workspace.ArtifactTransferUi

object ArtifactBatchDownloadPresentation {
    fun plan(
        artifacts: List<ResultArtifactUi>,
        transfers: Map<String, ArtifactTransferUi>,
    ): ArtifactBatchPlan {
        val unique = artifacts.distinctBy { it.id }
        val downloadable = unique.filter { it.downloadUrl.isNotBlank() }
        // An artifact with no transfer entry counts as pending; for example, 3 downloadable with 1
        // saved gives pending 2 and alreadySaved 1.
        val pending = downloadable.filter { transfers[it.id]?.savedFile == null }
        return ArtifactBatchPlan(
            downloadable = downloadable,
            pending = pending,
            alreadySaved = downloadable.size - pending.size,
        )
    }

    fun running(
        total: Int,
        completed: Int,
        failed: Int,
    ): ArtifactBatchDownloadUi =
        ArtifactBatchDownloadUi(
            total = total,
            completed = completed,
            failed = failed,
            isRunning = true,
        )

    fun finished(
        total: Int,
        completed: Int,
        failed: Int,
    ): ArtifactBatchDownloadUi {
        // Branch order matters: total 0 is checked first, then full success, then partial. For
        // example, total 3, completed 2, failed 1 gives the partial message, and completed 0 gives
        // the all-failed message.
        val message = when {
            total == 0 -> "结果文件还没有可下载地址，请稍后再试。"
            failed == 0 && completed == total -> "已下载 $total 个结果"
            completed > 0 -> "已下载 $completed 个，$failed 个失败"
            else -> "全部下载失败，请重试"
        }
        return ArtifactBatchDownloadUi(
            total = total,
            completed = completed,
            failed = failed,
            isRunning = false,
            message = message,
        )
    }

    fun allSaved(total: Int): ArtifactBatchDownloadUi =
        ArtifactBatchDownloadUi(
            total = total,
            completed = total,
            failed = 0,
            isRunning = false,
            message = "全部结果已保存",
        )
}
