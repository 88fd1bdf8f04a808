/*
 * Streams a file as an OkHttp request body and reports whole-percent progress after each chunk is
 * written to the sink.
 */
package com.zenlelix.mobile.data.upload

import java.io.File

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.buffer
import okio.source

class ProgressFileRequestBody(
    private val file: File,
    private val contentType: MediaType?,
    private val onProgress: (Int) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        // The floor of 1 avoids division by zero. An empty file reads -1 at once, so no progress
        // callback is made.
        val total = contentLength().coerceAtLeast(1L)
        file.source().buffer().use { source ->
            val buffer = Buffer()
            var uploaded = 0L
            while (true) {
                val read = source.read(buffer, SEGMENT_SIZE)
                if (read == -1L) break
                sink.write(buffer, read)
                uploaded += read
                // Example: 4,096 of 16,384 bytes gives 409,600 / 16,384 = 25. The clamp keeps the
                // value at 100 if more bytes are read than the length measured at the start.
                onProgress(((uploaded * 100L) / total).toInt().coerceIn(0, 100))
            }
        }
    }

    private companion object {
        private const val SEGMENT_SIZE = 8_192L
    }
}
