/*
 * Turns an HTTP error status and its optional JSON body into an ApiException with a user-facing
 * message. parse reads "detail", which may be a plain string (used as the message) or an object
 * carrying "message" and "code". friendlyMessage then swaps known statuses and duration errors for
 * fixed Chinese text. reprocessMessage uses status and code for a separate wording on reprocessing
 * failures.
 */
package com.zenlelix.mobile.data.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

object ApiErrorMapper {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(status: Int, body: String?): ApiException {
        // runCatching absorbs invalid JSON and a top-level value that is not an object, leaving
        // parsed null.
        val parsed = runCatching {
            body
                ?.takeIf(String::isNotBlank)
                ?.let { json.parseToJsonElement(it).jsonObject["detail"] }
        }.getOrNull()

        var message: String? = null
        // A string detail gives a message with no code; an object detail can give both; anything
        // else gives neither.
        val code =
            when (parsed) {
                is JsonPrimitive -> {
                    message = parsed.contentOrNull
                    null
                }
                is JsonObject -> {
                    message = (parsed["message"] as? JsonPrimitive)?.contentOrNull
                    (parsed["code"] as? JsonPrimitive)?.contentOrNull
                }
                else -> null
            }

        // With no message, the status digits (for example "500") become the detail that is
        // checked.
        return ApiException(
            status = status,
            code = code,
            message = friendlyMessage(message ?: "$status", status),
        )
    }

    /**
     * Status checks run first, so a 503 whose detail mentions duration still gets the service
     * message. A detail such as "Duration is below minimum" matches the first duration branch; an
     * unmatched detail is returned unchanged.
     */
    fun friendlyMessage(detail: String, status: Int): String {
        val normalizedDetail = detail.lowercase()
        return when {
            status == 413 -> "文件超过当前 500MB 上传限制。"
            status == 502 || status == 503 || status == 504 -> "服务暂时不可用，请稍后重试。"
            normalizedDetail.contains("duration") && normalizedDetail.contains("below") -> "音频时长不能低于 2 秒，请换一个更长的音频文件。"
            normalizedDetail.contains("duration") && normalizedDetail.contains("exceeds") -> "音频时长不能超过 10 分钟，请裁剪后再上传。"
            normalizedDetail.contains("unable to determine media duration") -> "暂时无法读取音频时长，请换一个文件或重新导出后再试。"
            else -> detail
        }
    }

    /**
     * A 404 matches whatever the code is; a 409 with any other code falls back to the exception's
     * message, or "" if it has none.
     */
    fun reprocessMessage(e: ApiException): String =
        when {
            e.status == 409 && e.code == "source_expired" -> "原始文件已过期，无法重新处理。你可以重新上传文件，再发起一次处理。"
            e.status == 409 && e.code == "source_unavailable" -> "原始文件暂时无法用于重新处理。你可以重新上传文件，再发起一次处理。"
            e.status == 409 && e.code == "unsupported_operation" -> "这个历史任务暂不支持重新处理。你可以重新上传文件，再发起一次处理。"
            e.status == 404 -> "这个历史任务已经不可访问，请刷新历史任务后再试。"
            else -> e.message.orEmpty()
        }
}
