/*
 * Turns a failed download or share into a Chinese message for the user. message sorts the error by
 * type. HTTP errors are grouped by status code. I/O errors keep their own text only if it is on a
 * fixed allowlist. Anything else gets a fallback that depends on the action.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.net.ApiErrorMapper
import com.zenlelix.mobile.data.net.ApiException
import java.io.IOException

internal object ArtifactTransferErrorPresentation {
    /**
     * Only these exact IOException messages reach the user. Any other I/O text is replaced with a
     * generic one.
     */
    private val userSafeIoMessages = setOf(
        "结果文件为空。",
        "无法创建下载文件。",
        "无法写入下载文件。",
        "无法创建下载目录。",
    )

    fun message(
        action: ArtifactTransferAction,
        error: Throwable,
    ): String {
        return when (error) {
            is ApiException -> httpMessage(action, error)
            is IOException -> ioMessage(action, error)
            else -> fallbackMessage(action)
        }
    }

    private fun httpMessage(
        action: ArtifactTransferAction,
        error: ApiException,
    ): String {
        return when {
            error.status == 404 || error.status == 410 ->
                "结果文件已过期或被清理，请重新上传后再处理。"

            error.status == 401 || error.status == 403 ->
                "结果文件访问已失效，请刷新任务后再试。"

            // Gateway and unavailable statuses go to ApiErrorMapper, with a status-based message
            // made up when the exception has none. Other 5xx codes fall through to the next
            // branch.
            error.status == 502 || error.status == 503 || error.status == 504 ->
                ApiErrorMapper.friendlyMessage(
                    error.message ?: "请求失败：${error.status}",
                    error.status,
                )

            error.status in 500..599 ->
                when (action) {
                    ArtifactTransferAction.Download -> "结果文件暂时无法下载，请稍后重试。"
                    ArtifactTransferAction.Share -> "结果文件暂时无法准备分享，请稍后重试。"
                }

            else -> sharedApiMessage(error) ?: fallbackMessage(action)
        }
    }

    private fun sharedApiMessage(error: ApiException): String? {
        val message = error.message?.takeIf { it.isNotBlank() } ?: return null
        val sanitized = ApiErrorMapper.friendlyMessage(message, error.status)
        // A result equal to the generic status text, such as "请求失败：400" for status 400, gives
        // null, so the caller falls back to fallbackMessage.
        return sanitized.takeIf { it != "请求失败：${error.status}" }
    }

    private fun ioMessage(
        action: ArtifactTransferAction,
        error: IOException,
    ): String {
        error.message?.takeIf { it in userSafeIoMessages }?.let { return it }
        return when (action) {
            ArtifactTransferAction.Download -> "结果下载失败，请检查网络或存储空间后重试。"
            ArtifactTransferAction.Share -> "分享前保存结果失败，请检查网络或存储空间后重试。"
        }
    }

    private fun fallbackMessage(action: ArtifactTransferAction): String {
        return when (action) {
            ArtifactTransferAction.Download -> "结果下载失败，请稍后重试。"
            ArtifactTransferAction.Share -> "分享准备失败，请稍后重试。"
        }
    }
}
