/*
 * Works out what the home screen shows for an optional artifact transfer: the status-line text,
 * whether panel actions are enabled, and Chinese messages for failed renames and deletes.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.ui.workspace.ArtifactTransferUi
import java.io.FileNotFoundException
import java.io.IOException

internal object ArtifactSavedLocationPresentation {
    fun statusLineLabel(transfer: ArtifactTransferUi?): String? {
        val current = transfer ?: return null
        // The label stays visible while no file is saved, the transfer is running, or it has
        // failed; a finished transfer with a saved file gives null.
        return if (current.savedFile == null || current.isRunning || current.isError) {
            current.label
        } else {
            null
        }
    }

    fun panelActionsEnabled(transfer: ArtifactTransferUi?): Boolean {
        // A null transfer counts as not running, so actions stay enabled when nothing is in
        // progress.
        return transfer?.isRunning != true
    }

    fun renameFailureMessage(error: Throwable): String {
        // FileNotFoundException must be matched before its superclass IOException, or it would get
        // the generic storage message.
        return when (error) {
            is IllegalArgumentException -> error.message?.takeIf { it.isNotBlank() } ?: "作品名称不符合要求。"
            is FileNotFoundException -> "本地文件已不存在，请重新下载。"
            is SecurityException -> "无法修改这个本地文件，请重新下载后再试。"
            is IOException -> "修改作品名称失败，请检查存储空间后重试。"
            else -> "修改作品名称失败，请稍后重试。"
        }
    }

    fun deleteFailureMessage(error: Throwable): String {
        return when (error) {
            is SecurityException -> "无法删除这个本地文件，请稍后重试。"
            is IOException -> "删除本地文件失败，请检查存储空间后重试。"
            else -> "删除本地文件失败，请稍后重试。"
        }
    }
}
