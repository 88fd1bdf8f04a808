/*
 * Pins the MediaInputPolicy rules for upload input: which filenames each feature accepts, the
 * inclusive duration window, and the wording of size and duration labels. Most checks are plain
 * function calls. formatFileSize writes a decimal number, so its test sets Locale.US and restores
 * the previous default in finally.
 */
package com.zenlelix.mobile.data.catalog

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class MediaInputPolicyTest {
    @Test
    fun onlyMidiRefusesVideoAndExtensionsMatchIgnoringCase() {
        // For every feature, FLAC is accepted despite upper case and an extra dot, and a .txt file
        // gets that feature's unsupported-file message.
        FeatureId.entries.forEach { feature ->
            assertNull(MediaInputPolicy.validateFilenameForFeature("Take.1.FLAC", feature))
            assertEquals(MediaInputPolicy.unsupportedFileMessage(feature), MediaInputPolicy.validateFilenameForFeature("notes.txt", feature))
            // A bare "wav" with no dot is refused, so a whole name is not read as an extension.
            assertNotNull(MediaInputPolicy.validateFilenameForFeature("wav", feature))
            val video = MediaInputPolicy.validateFilenameForFeature("clip.MOV", feature)
            // A video file is refused by Midi only; every other feature accepts it.
            if (feature == FeatureId.Midi) assertNotNull(video) else assertNull(video)
        }
        assertEquals(
            "音频转 MIDI 仅支持音频文件，请上传 MP3、WAV、FLAC、M4A 等常见音频格式。",
            MediaInputPolicy.validateFilenameForFeature("clip.mp4", FeatureId.Midi),
        )
    }

    @Test
    fun durationBoundsAreInclusiveAndUnknownDurationsPass() {
        // Exactly 2 and exactly 600 seconds pass at either end of the window. Null, NaN and
        // infinity are treated as unknown and also pass.
        listOf(2.0, 600.0, null, Double.NaN, Double.POSITIVE_INFINITY).forEach {
            assertNull("$it", MediaInputPolicy.validateMediaDuration(it))
        }
        // Values just outside each bound get separate messages, one for too short and one for too
        // long.
        assertEquals("音频时长不能低于 2 秒，请换一个更长的音频文件。", MediaInputPolicy.validateMediaDuration(1.999))
        assertEquals("音频时长不能超过 10 分钟，请裁剪后再上传。", MediaInputPolicy.validateMediaDuration(600.001))
    }

    @Test
    fun fileSizeSwitchesFromKbToMbAtOneMebibyte() {
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            assertEquals("未知大小", MediaInputPolicy.formatFileSize(null))
            // Zero bytes is labelled unknown, the same as null.
            assertEquals("未知大小", MediaInputPolicy.formatFileSize(0))
            // 512000 / 1024 = 500.0 KB. One byte below 1024 × 1024 is 1023.999 KB, which shows as
            // 1024.0 KB because the switch to MB happens only at exactly one mebibyte.
            assertEquals("500.0 KB", MediaInputPolicy.formatFileSize(512_000))
            assertEquals("1024.0 KB", MediaInputPolicy.formatFileSize(1024L * 1024 - 1))
            assertEquals("1.0 MB", MediaInputPolicy.formatFileSize(1024L * 1024))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun durationsRoundOnceSoNoMinuteShowsSixtySeconds() {
        // No duration gives an empty string rather than a placeholder.
        assertEquals("", MediaInputPolicy.formatSeconds(null))
        assertEquals("59 秒", MediaInputPolicy.formatSeconds(59.4))
        // 59.6 rounds to 60 before being split into minutes and seconds. Rounding the seconds
        // separately would show 0 minutes 60 seconds.
        assertEquals("1 分 00 秒", MediaInputPolicy.formatSeconds(59.6))
        assertEquals("2 分 00 秒", MediaInputPolicy.formatSeconds(119.6))
        // 125.4 rounds to 125, which is 2 minutes and 5 seconds, with the seconds zero-padded to
        // two digits.
        assertEquals("2 分 05 秒", MediaInputPolicy.formatSeconds(125.4))
    }
}
