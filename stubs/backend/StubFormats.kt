// Stand-in for the app's backend server (NOT the real service), used for local runs and tests.
// This file: small format helpers — multipart/form-data parsing, WAV duration, a tiny MIDI file,
// byte ranges, content types, hashes and timestamps.
package com.zenlelix.stubs.backend

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal class FormPart(val name: String, val filename: String?, val contentType: String?, val data: ByteArray) {
    val text: String get() = String(data, Charsets.UTF_8)
}

/** Parses a multipart/form-data body; the boundary comes from the request's Content-Type. */
internal fun parseMultipart(contentType: String?, body: ByteArray): List<FormPart> {
    val boundary = contentType.orEmpty().split(';').map { it.trim() }
        .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
        ?.substringAfter('=')?.trim('"')
        ?: throw IllegalArgumentException("multipart boundary missing")
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val nextDelimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    val parts = mutableListOf<FormPart>()
    var pos = indexOf(body, delimiter, 0)
    while (pos >= 0) {
        pos += delimiter.size
        // "--" right after a delimiter closes the body.
        if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
        if (pos + 1 < body.size && body[pos] == '\r'.code.toByte() && body[pos + 1] == '\n'.code.toByte()) pos += 2
        val headersEnd = indexOf(body, headerEnd, pos)
        if (headersEnd < 0) break
        val headers = String(body, pos, headersEnd - pos, Charsets.UTF_8).split("\r\n")
        val dataStart = headersEnd + headerEnd.size
        val dataEnd = indexOf(body, nextDelimiter, dataStart)
        if (dataEnd < 0) break
        val disposition = headers.firstOrNull { it.startsWith("content-disposition:", ignoreCase = true) }.orEmpty()
        val params = Regex("\\b(name|filename)=\"([^\"]*)\"").findAll(disposition)
            .associate { it.groupValues[1] to it.groupValues[2] }
        val partType = headers.firstOrNull { it.startsWith("content-type:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()
        params["name"]?.let { parts += FormPart(it, params["filename"], partType, body.copyOfRange(dataStart, dataEnd)) }
        pos = dataEnd + 2
    }
    return parts
}

private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..haystack.size - needle.size) {
        for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

/** Duration of a RIFF/WAVE file from its "fmt " byte rate and "data" size; null for anything else. */
internal fun wavDurationSeconds(file: File): Double? = runCatching {
    RandomAccessFile(file, "r").use { raf ->
        val head = ByteArray(12)
        if (raf.length() < 12) return null
        raf.readFully(head)
        if (String(head, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(head, 8, 4, Charsets.ISO_8859_1) != "WAVE") return null
        var offset = 12L
        var byteRate = 0L
        val chunk = ByteArray(8)
        while (offset + 8 <= raf.length()) {
            raf.seek(offset)
            raf.readFully(chunk)
            val id = String(chunk, 0, 4, Charsets.ISO_8859_1)
            val size = le32(chunk, 4)
            if (id == "fmt ") {
                val fmt = ByteArray(12)
                raf.readFully(fmt)
                byteRate = le32(fmt, 8)
            } else if (id == "data") {
                if (byteRate <= 0) return null
                val available = raf.length() - offset - 8
                return minOf(size, available).toDouble() / byteRate
            }
            offset += 8 + size + (size and 1L)
        }
        null
    }
}.getOrNull()

private fun le32(bytes: ByteArray, at: Int): Long =
    (0..3).fold(0L) { acc, i -> acc or ((bytes[at + i].toLong() and 0xFF) shl (8 * i)) }

/** A small valid format-0 MIDI file: eight quarter notes whose pitches come from [seed]. */
internal fun midiFileBytes(seed: ByteArray): ByteArray {
    val track = mutableListOf<Int>()
    track += listOf(0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20) // tempo 120 bpm
    seed.take(8).forEach { b ->
        val note = 60 + ((b.toInt() and 0xFF) % 12)
        track += listOf(0x00, 0x90, note, 0x50) // note on
        track += listOf(0x83, 0x60, 0x80, note, 0x00) // 480 ticks later, note off
    }
    track += listOf(0x00, 0xFF, 0x2F, 0x00) // end of track
    val header = listOf(0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0x01, 0xE0)
    val n = track.size
    val trackHeader = listOf(0x4D, 0x54, 0x72, 0x6B, (n ushr 24) and 0xFF, (n ushr 16) and 0xFF, (n ushr 8) and 0xFF, n and 0xFF)
    return (header + trackHeader + track).map { it.toByte() }.toByteArray()
}

internal class RangeNotSatisfiable : Exception()

/** One "bytes=a-b" / "bytes=a-" / "bytes=-n" range; null means the whole file. */
internal fun parseRange(header: String?, size: Long): LongRange? {
    val spec = header?.trim()?.takeIf { it.startsWith("bytes=", ignoreCase = true) }?.substring(6) ?: return null
    if (',' in spec) return null // several ranges: send the whole file
    val start = spec.substringBefore('-').trim()
    val end = spec.substringAfter('-', "").trim()
    val range = when {
        start.isEmpty() && end.isEmpty() -> return null
        start.isEmpty() -> (size - (end.toLongOrNull() ?: return null)).coerceAtLeast(0)..(size - 1)
        else -> (start.toLongOrNull() ?: return null)..(end.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1))
    }
    if (range.first >= size || range.first > range.last) throw RangeNotSatisfiable()
    return range
}

internal fun extensionOf(filename: String?): String {
    val name = filename.orEmpty().substringAfterLast('/').substringAfterLast('\\')
    val dot = name.lastIndexOf('.')
    return if (dot > 0 && dot < name.length - 1) name.substring(dot).lowercase() else ""
}

internal fun contentTypeFor(filename: String): String = when (extensionOf(filename)) {
    ".wav" -> "audio/wav"
    ".mp3" -> "audio/mpeg"
    ".m4a" -> "audio/mp4"
    ".aac" -> "audio/aac"
    ".flac" -> "audio/flac"
    ".ogg" -> "audio/ogg"
    ".mid", ".midi" -> "audio/midi"
    ".mp4" -> "video/mp4"
    ".mov" -> "video/quicktime"
    else -> "application/octet-stream"
}

internal fun mediaKindFor(filename: String): String =
    if (extensionOf(filename) in setOf(".mp4", ".mov", ".mkv", ".webm", ".avi")) "video" else "audio"

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

internal fun sha256Hex(text: String): String = sha256(text.toByteArray()).joinToString("") { "%02x".format(it) }

private val TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)

/** Fixed-width UTC ISO-8601, so the app's string sort of created_at is also a time sort. */
internal fun isoTime(instant: Instant): String = TIMESTAMP.format(instant)
