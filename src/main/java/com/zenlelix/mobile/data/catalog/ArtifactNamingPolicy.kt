/*
 * Builds download URLs, display names and user-facing filenames for job result artifacts, and maps
 * artifacts to stem categories. The main path is artifactFriendlyFilename: a server filename that
 * already looks public is kept, otherwise a result label is derived from the job's operation,
 * profile and artifact names. That label is joined to a sanitized, suffix-stripped source
 * basename, and the stem is truncated before an extension is added. The label helpers match
 * lowercase substrings, boundary regexes and parenthesized tokens against the artifact's filename
 * plus its display label. The object holds only constants, so each function depends only on its
 * arguments.
 */
package com.zenlelix.mobile.data.catalog

import com.zenlelix.mobile.data.api.dto.ArtifactDto
import com.zenlelix.mobile.data.api.dto.JobDto

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object ArtifactNamingPolicy {
    /**
     * Applies to the whole combined stem in truncatePublicFilenameStem, after the source basename
     * has already been capped separately.
     */
    private const val PUBLIC_ARTIFACT_STEM_MAX_CHARS = 72
    /**
     * Caps only the source-file part of the stem, leaving room for the result label within the
     * overall stem limit.
     */
    private const val PUBLIC_ARTIFACT_BASENAME_MAX_CHARS = 48

    fun artifactUrl(jobId: String, artifact: ArtifactDto): String {
        // A server-supplied download URL wins. Otherwise a relative path is built with both
        // segments percent-encoded, e.g. job "a b" and file "x.wav" give
        // "/jobs/a%20b/artifacts/x.wav".
        artifact.downloadUrl?.let { return it }
        return "/jobs/${jobId.urlEncode()}/artifacts/${artifact.filename.urlEncode()}"
    }

    fun isMidiArtifact(artifact: ArtifactDto): Boolean {
        // The empty default means a name without a dot is never MIDI. Lowercasing makes "Song.MID"
        // match.
        val extension = artifact.filename.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return extension in setOf("mid", "midi")
    }

    /**
     * Uses the display label unless it is blank, then the caller's fallback, then the raw
     * filename.
     */
    fun artifactDisplayName(artifact: ArtifactDto, fallback: String? = null): String =
        artifact.displayLabel.ifBlank { fallback ?: artifact.filename }

    fun artifactFriendlyFilename(job: JobDto, artifact: ArtifactDto, index: Int): String {
        val original = artifact.filename
        // Such names are returned after only path stripping, skipping all label derivation below.
        if (looksPublicArtifactFilename(original)) return serverDownloadFilename(original)
        val resultLabel = artifactResultLabel(job, artifact, index)
        // Prefers the job's input filename and falls back to the artifact filename when that is
        // blank.
        val sourceBasename = publicArtifactSourceBasename(job.inputFilename.ifBlank { original }, resultLabel)
        // The 1-based index is the fallback when sanitizing leaves nothing, so index 0 yields "1".
        val safeStem = safeFilenamePart("$sourceBasename-$resultLabel", "${index + 1}")
        val stem = truncatePublicFilenameStem(safeStem).ifBlank { "${index + 1}" }
        // The extension comes from the original name, lowercased. A dotless "out" gets ".mid" for
        // MIDI artifacts and ".wav" otherwise.
        val extension = filenameExtension(
            original,
            defaultExtension = if (isMidiArtifact(artifact)) ".mid" else ".wav",
        )
        return "$stem$extension"
    }

    fun artifactResultLabel(job: JobDto, artifact: ArtifactDto, index: Int): String =
        artifactFilenameLabel(job, artifact, index + 1)

    fun midiStemForArtifact(artifact: ArtifactDto): MidiStem? {
        val text = "${artifact.filename} ${artifact.displayLabel}".lowercase(Locale.ROOT)
        // Branches are tried in order and the first match wins, so a text containing both "vocal"
        // and "bass" maps to Vocals.
        return when {
            "vocal" in text || "" in text -> MidiStem.Vocals
            "bass" in text || "" in text || "" in text -> MidiStem.Bass
            "drum" in text || "" in text -> MidiStem.Drums
            "piano" in text || "keys" in text || "keyboard" in text || "" in text -> MidiStem.Piano
            "guitar" in text || "" in text -> MidiStem.Guitar
            else -> null
        }
    }

    private fun artifactFilenameLabel(
        job: JobDto,
        artifact: ArtifactDto,
        displayIndex: Int,
    ): String {
        val request = job.request
        val profileId = request.profileId.orEmpty()
        val stemText = "${artifact.filename} ${artifact.displayLabel}"
        // For MIDI transcription, the requested stem in the job request takes precedence over the
        // names. The label is plain "MIDI" when neither source is recognized, otherwise
        // "<stem>-MIDI".
        if (job.operation == "transcribe_midi") {
            val stemLabel = publicChineseStemLabel(request.stem.orEmpty()) ?: publicChineseStemLabel(stemText)
            return if (stemLabel == null) "MIDI" else "$stemLabel-MIDI"
        }
        if (job.operation == "separate_overlapping_voices") {
            // Overlapping-voice separation ignores names entirely and numbers results by display
            // index.
            return "$displayIndex"
        }
        if (job.operation == "denoise") {
            val stem = publicChineseStemLabel(stemText)
            return if (profileId == "denoise_split") {
                if (stem != null) "$stem" else ""
            } else {
                if (stem != null) "$stem" else ""
            }
        }
        // Other operations are keyed on the profile id. Unknown profiles use the generic stem
        // label, then the display index.
        return when (profileId) {
            "harmony_extraction" -> ""
            "backing_vocal_separation" -> if (isHarmonyBackingStem(stemText)) "" else ""
            "chorus_gender_separation" -> if (isChorusFemaleStem(stemText)) "" else ""
            "crosstalk_suppression" -> "$displayIndex"
            "wind_separation" -> if (isWindRemainingStem(stemText)) "" else ""
            "saxophone_separation" -> if (isSaxophoneRemainingStem(stemText)) "" else ""
            else -> publicChineseStemLabel(stemText) ?: "$displayIndex"
        }
    }

    private fun publicChineseStemLabel(filename: String): String? {
        val lower = filename.lowercase(Locale.ROOT)
        // Order matters: the accompaniment checks run first, so "no_vocals" or "novocal" (matched
        // by the no[-_\s]?vocals? regex) land there before the "vocals" branch can claim them.
        return when {
            "instrumental" in lower ||
                boundaryToken("inst").containsMatchIn(lower) ||
                Regex("no[-_\\s]?vocals?").containsMatchIn(lower) ||
                "accompaniment" in lower ||
                "background" in lower ||
                "" in lower ||
                "" in lower ||
                "" in lower -> ""
            "vocals" in lower || "vocal" in lower || "" in lower -> ""
            "drums" in lower || "drum" in lower || "" in lower -> ""
            "bass" in lower || "" in lower || "" in lower -> ""
            "piano" in lower || "keys" in lower || "keyboard" in lower || "" in lower -> ""
            "guitar" in lower || "" in lower -> ""
            "other" in lower || "others" in lower || "" in lower || "" in lower -> ""
            else -> null
        }
    }

    private fun isHarmonyBackingStem(filename: String): Boolean {
        val lower = filename.lowercase(Locale.ROOT)
        return "" in lower ||
            "" in lower ||
            "" in lower ||
            "instrumental" in lower ||
            "accompaniment" in lower ||
            "background" in lower ||
            parenthesizedTokens(lower).any { it in setOf("", "", "", "", "", "", "") }
    }

    private fun isChorusFemaleStem(filename: String): Boolean {
        val lower = filename.lowercase(Locale.ROOT)
        return "" in lower ||
            parenthesizedTokens(lower).any { it in setOf("", "", "") } ||
            Regex("(?:^|[-_\\s])(?:female|女声|女)(?:[-_\\s]|$)").containsMatchIn(lower)
    }

    private fun isWindRemainingStem(filename: String): Boolean {
        val lower = filename.lowercase(Locale.ROOT)
        return "" in lower ||
            "" in lower ||
            "" in lower ||
            parenthesizedTokens(lower).any { it in setOf("", "", "", "", "") } ||
            Regex("(?:^|[-_\\s])(?:no[-_\\s]?woodwinds?|其他音轨|其他|其它)(?:[-_\\s]|$)").containsMatchIn(lower)
    }

    private fun isSaxophoneRemainingStem(filename: String): Boolean {
        val lower = filename.lowercase(Locale.ROOT)
        return "" in lower ||
            "" in lower ||
            "" in lower ||
            parenthesizedTokens(lower).any { it in setOf("", "", "", "", "", "") } ||
            Regex("(?:^|[-_\\s])(?:backingmono|backing|accompaniment|其他音轨|其他|其它)(?:[-_\\s]|$)").containsMatchIn(lower)
    }

    // A filename already counts as public when its stem has CJK characters and a known result suffix.
    private fun looksPublicArtifactFilename(filename: String): Boolean {
        // Blank here means the name was rejected as temporary or as containing control characters,
        // so it cannot count as public.
        val serverName = serverDownloadFilename(filename)
        if (serverName.isBlank()) return false
        val stem = filenameStem(serverName)
        // Only the basic CJK Unified Ideographs block is checked; characters from extension blocks
        // do not count.
        val hasChinese = stem.any { it.code in 0x4E00..0x9FFF }
        return hasChinese && hasPublicResultSuffix(stem)
    }

    private fun serverDownloadFilename(filename: String): String {
        // Strips directory parts for both '/' and '\' separators before trimming.
        val serverName = pathName(filename).trim()
        if (serverName.isBlank() || looksTemporaryFilename(serverName)) return ""
        // Any character in 0..31 (e.g. a newline or tab) rejects the whole name.
        if (serverName.any { it.code in 0x00..0x1F }) return ""
        return serverName
    }

    private fun looksTemporaryFilename(filename: String): Boolean {
        val stem = filenameStem(filename).lowercase(Locale.ROOT)
        // Case-insensitive prefix checks, so stems like "Upload_3" or "tmpl" are treated as
        // temporary.
        return stem.startsWith("tmp_") ||
            stem.startsWith("tmp-") ||
            stem.startsWith("tmp") ||
            stem.startsWith("wxfile") ||
            stem.startsWith("upload")
    }

    private fun hasPublicResultSuffix(stem: String): Boolean {
        val suffixes = setOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "MIDI",
            "midi",
            "",
            "",
            "",
            "",
        )
        if (Regex("").containsMatchIn(stem)) return true
        // Requires either an exact match or a dash-separated ending, so "song-MIDI" matches but
        // "songMIDI" does not.
        return suffixes.any { suffix -> stem == suffix || stem.endsWith("-$suffix") }
    }

    private fun filenameStem(filename: String): String {
        val serverName = pathName(filename)
        val dotIndex = serverName.lastIndexOf('.')
        // A dot at index 0 keeps the whole name, so ".wav" stays ".wav". For "a.b.wav" only the
        // last dot splits, giving "a.b".
        return if (dotIndex > 0) serverName.substring(0, dotIndex) else serverName
    }

    private fun filenameExtension(filename: String, defaultExtension: String): String {
        val serverName = pathName(filename)
        val dotIndex = serverName.lastIndexOf('.')
        // The dot must be neither first nor last. "x." falls back to the default, and "A.WAV"
        // yields ".wav" with the dot included.
        return if (dotIndex > 0 && dotIndex < serverName.length - 1) {
            serverName.substring(dotIndex).lowercase(Locale.ROOT)
        } else {
            defaultExtension
        }
    }

    private fun pathName(filename: String): String =
        filename.substringAfterLast('/').substringAfterLast('\\')

    // Replaces each run of characters other than letters, digits, '-' and '_' with a single dash.
    private fun safeFilenamePart(value: String, fallback: String): String {
        val sanitized = buildString {
            // Tracks whether the last appended character came from a collapsed run, e.g. "My
            // Song!.wav" becomes "My-Song-wav". isLetterOrDigit also keeps non-Latin letters.
            var lastDash = false
            value.trim().forEach { ch ->
                if (ch.isLetterOrDigit() || ch == '-' || ch == '_') {
                    append(ch)
                    lastDash = false
                } else if (!lastDash) {
                    append('-')
                    lastDash = true
                }
            }
        }.replace(Regex(""), "-").trim()
        return sanitized.ifBlank { fallback }
    }

    private fun publicArtifactSourceBasename(rawFilename: String, resultLabel: String): String {
        val stem = filenameStem(rawFilename)
        // Temporary-looking upload names are dropped so they never appear in a public filename.
        val cleanable = if (looksTemporaryFilename(stem)) "" else stem
        val safe = stripPublicResultSuffixes(
            safeFilenamePart(cleanable, fallback = ""),
            resultLabel,
        )
        // Hash-like names are shortened to their first 12 characters instead of the basename
        // limit.
        if (looksLikeHashFilename(safe)) return safe.take(12)
        return if (safe.length > PUBLIC_ARTIFACT_BASENAME_MAX_CHARS) {
            safe.take(PUBLIC_ARTIFACT_BASENAME_MAX_CHARS).trimEnd().ifBlank { "" }
        } else {
            safe
        }
    }

    // Repeatedly strips known result suffixes (longest first) from the end of the value.
    private fun stripPublicResultSuffixes(value: String, resultLabel: String): String {
        val suffixes = mutableSetOf(
            "", "", "", "", "", "", "", "", "",
            "", "", "", "",
            "", "", "",
        )
        // Adds each dash-separated part of the result label. With label "X-MIDI", the source
        // "song-MIDI" is stripped to "song" so the label is not repeated.
        suffixes.addAll(resultLabel.split("-").filter { it.isNotBlank() })
        var current = value
        var changed: Boolean
        do {
            changed = false
            // Longest suffixes are tried first, and the changed flag allows only one removal per
            // pass. The loop repeats until no suffix matches.
            suffixes.sortedByDescending { it.length }.forEach { suffix ->
                val marker = "-$suffix"
                if (!changed && current.endsWith(marker)) {
                    current = current.dropLast(marker.length).trimEnd()
                    changed = true
                }
            }
        } while (changed)
        // If stripping consumes everything, the unstripped value is returned instead.
        return current.ifBlank { value.ifBlank { "" } }
    }

    private fun parenthesizedTokens(filename: String): Set<String> =
        Regex("")
            .findAll(filename)
            .map { match ->
                match.groupValues[1].lowercase(Locale.ROOT).filter { ch ->
                    ch.isLetterOrDigit() || ch.code in 0x4E00..0x9FFF
                }
            }
            .filter { it.isNotBlank() }
            .toSet()

    private fun boundaryToken(token: String): Regex =
        Regex("" + Regex.escape(token) + "")

    private fun looksLikeHashFilename(value: String): Boolean {
        val compact = value.replace("-", "").replace("_", "")
        // Needs at least 24 hex digits once '-' and '_' are removed. A dashed 36-character UUID
        // compacts to 32 hex digits and qualifies.
        return compact.length >= 24 && compact.all { ch ->
            ch in '0'..'9' || ch in 'a'..'f' || ch in 'A'..'F'
        }
    }

    private fun truncatePublicFilenameStem(value: String, reservedChars: Int = 0): String {
        // With the default reservedChars the limit is 72, and it never drops below 16 however much
        // is reserved.
        val limit = (PUBLIC_ARTIFACT_STEM_MAX_CHARS - reservedChars).coerceAtLeast(16)
        if (value.length <= limit) return value
        val truncated = value.take(limit).trimEnd()
        // If the cut part trims to blank, the untrimmed cut is kept.
        return truncated.ifBlank { value.take(limit) }
    }

    private fun String.urlEncode(): String =
        URLEncoder.encode(this, StandardCharsets.UTF_8.name()).replace("+", "%20")
}
