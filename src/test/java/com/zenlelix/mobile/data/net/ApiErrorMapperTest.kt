/*
 * Checks that ApiErrorMapper.parse turns a status and a raw body into a status, a code and a
 * message. The detail may be a string or an object with code and message. Any other body falls
 * back to the status number as text. A second test covers the fixed messages that replace server
 * text for 413, for 502 to 504, and for recognised duration errors in a 422 detail.
 */
package com.zenlelix.mobile.data.net

import org.junit.Assert.assertEquals
import org.junit.Test

class ApiErrorMapperTest {
    private fun mapped(status: Int, body: String?) =
        ApiErrorMapper.parse(status, body).let { Triple(it.status, it.code, it.message) }

    @Test
    fun readsDetailAsTextOrCodeAndMessageAndFallsBackToTheStatus() {
        assertEquals(Triple(400, null, "bad file"), mapped(400, """{"detail":"bad file"}"""))
        assertEquals(Triple(409, "source_unavailable", "busy"), mapped(409, """{"detail":{"code":"source_unavailable","message":"busy","x":1}}"""))
        // A code without a message keeps the code and uses the status, "409", as the message.
        assertEquals(Triple(409, "c", "409"), mapped(409, """{"detail":{"code":"c"}}"""))
        // Null, empty, HTML, a JSON array, an object without detail, and a null detail all give
        // status 500 with no code.
        listOf(null, "", "<html>Bad Gateway</html>", "[1,2]", """{"error":"x"}""", """{"detail":null}""").forEach { body ->
            assertEquals(body, Triple(500, null, "500"), mapped(500, body))
        }
    }

    @Test
    fun friendlyMessagesReplaceStatusAndDurationDetails() {
        // 413 wins over the duration wording in its detail.
        assertEquals("文件超过当前 500MB 上传限制。", mapped(413, """{"detail":"Media duration below"}""").third)
        listOf(502, 503, 504).forEach { assertEquals("服务暂时不可用，请稍后重试。", mapped(it, "upstream").third) }
        // Duration text is matched regardless of case, and it is found in a string detail or in
        // detail.message alike.
        assertEquals("音频时长不能低于 2 秒，请换一个更长的音频文件。", mapped(422, """{"detail":"Media DURATION is below 2 s"}""").third)
        assertEquals("音频时长不能超过 10 分钟，请裁剪后再上传。", mapped(422, """{"detail":{"message":"duration exceeds 600 s"}}""").third)
        assertEquals("暂时无法读取音频时长，请换一个文件或重新导出后再试。", mapped(422, """{"detail":"Unable to determine media duration"}""").third)
        // Duration text that matches no known pattern is passed through unchanged.
        assertEquals("duration unknown", mapped(422, """{"detail":"duration unknown"}""").third)
    }
}
