/*
 * Checks and formats media files picked for a feature. It covers extension checks, duration
 * limits, and readable size, time and filename strings. The validators return null when input
 * passes and a Chinese message otherwise. Only MIDI is limited to the audio list; every other
 * feature also takes the video extensions.
 */
package com.zenlelix.mobile.data.catalog

import java.util.Locale
import kotlin.math.roundToInt

object MediaInputPolicy {
    val acceptedAudioExtensions =
        listOf("wav", "mp3", "flac", "m4a", "aac", "ogg", "opus", "wma", "aif", "aiff", "amr", "caf")
    val acceptedExtensions =
        acceptedAudioExtensions + listOf("mp4", "m4v", "mov", "mkv", "webm", "avi", "wmv", "mpg", "mpeg", "3gp")
    /**
     * 500 MiB, i.e. 524,288,000 bytes.
     */
    const val MAX_FILE_SIZE_BYTES = 500L * 1024L * 1024L
    const val MIN_MEDIA_DURATION_SECONDS = 2
    const val MAX_MEDIA_DURATION_SECONDS = 10 * 60
    private const val ELLIPSIS = "..."
    private const val TAIL_CHARS = 6
    private const val MIN_HEAD_CHARS = 4

    fun getExtension(fileName: String): String {
        // Takes the lowercased text after the last dot, so "Song.MP3" gives "mp3" and "a.tar.gz"
        // gives "gz". A name with no dot yields an empty string, which matches no accepted list.
        return fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    }

    fun featureAcceptsVideo(featureId: FeatureId) = featureId != FeatureId.Midi

    fun acceptedExtensionsForFeature(featureId: FeatureId) =
        if (featureAcceptsVideo(featureId)) acceptedExtensions else acceptedAudioExtensions

    fun unsupportedFileMessage(featureId: FeatureId) =
        if (featureId == FeatureId.Midi) {
            "音频转 MIDI 仅支持音频文件，请上传 MP3、WAV、FLAC、M4A 等常见音频格式。"
        } else {
            "当前支持常见音频和视频格式，请更换文件后重试。"
        }

    fun validateFilenameForFeature(fileName: String, featureId: FeatureId): String? {
        val extension = getExtension(fileName)
        return if (extension in acceptedExtensionsForFeature(featureId)) null else unsupportedFileMessage(featureId)
    }

    fun validateMediaDuration(durationSeconds: Double?): String? {
        // A missing, NaN or infinite duration passes, so unknown lengths are never rejected here.
        if (durationSeconds == null || !durationSeconds.isFinite()) return null
        if (durationSeconds < MIN_MEDIA_DURATION_SECONDS) {
            return "音频时长不能低于 $MIN_MEDIA_DURATION_SECONDS 秒，请换一个更长的音频文件。"
        }
        if (durationSeconds > MAX_MEDIA_DURATION_SECONDS) {
            // 600 seconds is shown as 10 minutes.
            return "音频时长不能超过 ${MAX_MEDIA_DURATION_SECONDS / 60} 分钟，请裁剪后再上传。"
        }
        return null
    }

    fun formatFileSize(size: Long?): String {
        // Zero is reported as unknown, the same as null.
        if (size == null || size == 0L) return "未知大小"
        // Below 1 MiB it uses KB: 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". The decimal
        // separator follows the default locale.
        return if (size < 1024 * 1024) {
            "%.1f KB".format(size / 1024.0)
        } else {
            "%.1f MB".format(size / 1024.0 / 1024.0)
        }
    }

    fun formatSeconds(seconds: Double?): String {
        if (seconds == null || !seconds.isFinite()) return ""
        // Rounded once, so 59.6 gives "1 分 00 秒" rather than "60 秒".
        val total = seconds.roundToInt()
        if (total < 60) return "$total 秒"
        val minutes = total / 60
        // For example, 125 gives "2 分 05 秒".
        val rest = (total % 60).toString().padStart(2, '0')
        return "$minutes 分 $rest 秒"
    }

    // Shortens a long name to head + ellipsis + tail, keeping the extension visible.
    fun compactFilenameForDisplay(fileName: String, maxChars: Int): String {
        if (fileName.length <= maxChars) return fileName
        val dot = fileName.lastIndexOf('.')
        // A leading dot (".hidden") or a trailing dot is not treated as an extension.
        val hasExtension = dot > 0 && dot < fileName.lastIndex
        val extension = if (hasExtension) fileName.substring(dot) else ""
        val base = if (hasExtension) fileName.substring(0, dot) else fileName
        // For "my_very_long_recording_name.wav" with maxChars 20, the tail is min(4+6, max(4, 13))
        // = 10, the head is 20-3-10 = 7, and the result is "my_very...g_name.wav", which is 20
        // characters.
        val targetTailChars = if (extension.isNotEmpty()) {
            minOf(extension.length + TAIL_CHARS, maxOf(extension.length, maxChars - MIN_HEAD_CHARS - ELLIPSIS.length))
        } else {
            TAIL_CHARS
        }
        // The head keeps at least 4 characters, so a small maxChars can give longer output. With
        // maxChars 10 and ".wav", the result is 4+3+4 = 11 characters.
        val headChars = maxOf(MIN_HEAD_CHARS, maxChars - ELLIPSIS.length - targetTailChars)
        val tail = if (extension.isNotEmpty()) {
            base.takeLast(maxOf(0, targetTailChars - extension.length)) + extension
        } else {
            base.takeLast(targetTailChars)
        }
        return base.take(headChars) + ELLIPSIS + tail
    }
}
