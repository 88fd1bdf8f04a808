/*
 * Pure string helpers that turn artifact files into display paths, absolute URLs, filenames and
 * MIME types, with no state shared between calls. The filename helpers look only at the text after
 * the last forward or back slash. A leading dot never starts an extension, so the rename and
 * dedupe results keep what extension() reports.
 */
package com.zenlelix.mobile.data.artifact

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ArtifactFileContract {
    const val DOWNLOAD_SUBDIRECTORY = ""
    private const val APP_PRIVATE_SUFFIX = "（应用专属目录）"

    fun publicSavedDisplayPath(downloadsDirectoryName: String, filename: String): String =
        "$PUBLIC_STORAGE_LABEL$downloadsDirectoryName$DOWNLOAD_SUBDIRECTORY$filename"

    /**
     * The label replaces the root only when the path lies under root plus a slash, so a blank root
     * or a sibling such as root2/x stays absolute; the suffix is always appended.
     */
    fun privateSavedDisplayPath(absolutePath: String, externalStorageRoot: String?): String {
        val root = externalStorageRoot?.trimEnd(*charArrayOf())
        val rootRelative = if (root.isNullOrBlank() || !absolutePath.startsWith("$root/")) {
            absolutePath
        } else {
            PUBLIC_STORAGE_LABEL + absolutePath.removePrefix(root)
        }
        return "$rootRelative$APP_PRIVATE_SUFFIX"
    }

    fun saveDestinationNote(isPublicDownloads: Boolean, downloadsDirectoryName: String): String =
        if (isPublicDownloads) {
            "下载的文件将保存到 内部存储/$downloadsDirectoryName$DOWNLOAD_SUBDIRECTORY"
        } else {
            "下载的文件保存在应用专属目录，下载后可直接打开或分享。"
        }

    /**
     * Parseable http(s) URLs come back normalized and local URI schemes pass through unchanged;
     * anything else becomes a path on the base with exactly one slash, e.g. "files/a.mp3" gives
     * base + "/files/a.mp3".
     */
    fun absoluteUrl(apiBaseUrl: String, artifactUrl: String): String =
        artifactUrl.toHttpUrlOrNull()?.toString()
            ?: if (
                artifactUrl.startsWith("content://") ||
                artifactUrl.startsWith("file://") ||
                artifactUrl.startsWith("android.resource://")
            ) {
                artifactUrl
            } else {
                apiBaseUrl.trimEnd(*charArrayOf()) + if (
                    artifactUrl.startsWith('/')
                ) {
                    artifactUrl
                } else {
                    "/$artifactUrl"
                }
            }

    fun safeFilename(filename: String): String =
        filename.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex(""), "")
            .replace(Regex(""), "_")
            .trim()
            .ifBlank { "" }

    /**
     * A dot at index 0 is not an extension, so ".env" stays whole, while "a/b.mp3" gives "b".
     */
    fun basename(filename: String): String {
        val name = filename.substringAfterLast('/').substringAfterLast('\\')
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(0, dot) else name
    }

    /**
     * Returns the suffix with its dot, so "x.tar.gz" gives ".gz" and ".env" gives "".
     */
    fun extension(filename: String): String {
        val name = filename.substringAfterLast('/').substringAfterLast('\\')
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(dot) else ""
    }

    /**
     * Null means the trimmed name is acceptable; otherwise the result is the message to show the
     * user.
     */
    fun renameValidationMessage(requestedBasename: String): String? {
        val value = requestedBasename.trim()
        return when {
            value.isEmpty() -> "作品名称不能为空。"
            value.any { it.isISOControl() || it in INVALID_RENAME_CHARACTERS } ->
                "作品名称不能包含 /\\:*?\"<>| 等字符。"
            else -> null
        }
    }

    /**
     * Keeps the old extension, so renaming "take.mp3" to " demo " gives "demo.mp3"; an invalid
     * name throws IllegalArgumentException carrying the message.
     */
    fun renamedFilename(currentFilename: String, requestedBasename: String): String {
        renameValidationMessage(requestedBasename)?.let { throw IllegalArgumentException(it) }
        return requestedBasename.trim() + extension(currentFilename)
    }

    /**
     * Counts up before the extension until a name is free, e.g. "a.mp3" against {"a.mp3", "a
     * (1).mp3"} gives "a (2).mp3".
     */
    fun deduplicatedFilename(filename: String, existingNames: Set<String>): String {
        if (filename !in existingNames) return filename
        val extension = extension(filename)
        val base = filename.removeSuffix(extension)
        var suffix = 1
        while (true) {
            val candidate = "$base ($suffix)$extension"
            if (candidate !in existingNames) return candidate
            suffix += 1
        }
    }

    /**
     * MIDI names ignore the header entirely. Otherwise the header's parameters are dropped, and a
     * generic header falls back to the extension type, then to itself. A header with no slash
     * falls back to the extension type, then application/octet-stream.
     */
    fun mimeType(filename: String, responseContentType: String?): String {
        val fromExtension = mimeTypeFromExtension(filename)
        if (isMidiFilename(filename)) {
            return fromExtension ?: "audio/midi"
        }
        val response = responseContentType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.contains('/') }
        return if (response == null || response in unhelpfulResponseMimeTypes) {
            fromExtension ?: response ?: "application/octet-stream"
        } else {
            response
        }
    }

    /**
     * Looks only after the last dot, ignoring case; a name with no dot gives null.
     */
    private fun mimeTypeFromExtension(filename: String): String? = when (
        filename.substringAfterLast('.', missingDelimiterValue = "").lowercase()
    ) {
        "aac" -> "audio/aac"
        "m4a" -> "audio/mp4"
        "mid", "midi" -> "audio/midi"
        "mp3" -> "audio/mpeg"
        "mp4" -> "video/mp4"
        "mov" -> "video/quicktime"
        "ogg" -> "audio/ogg"
        "wav" -> "audio/wav"
        "flac" -> "audio/flac"
        else -> null
    }

    private fun isMidiFilename(filename: String): Boolean =
        filename.substringAfterLast('.', missingDelimiterValue = "").lowercase() in setOf("mid", "midi")

    private const val PUBLIC_STORAGE_LABEL = ""

    private val unhelpfulResponseMimeTypes = setOf(
        "application/octet-stream",
        "binary/octet-stream",
        "text/plain",
    )

    private val INVALID_RENAME_CHARACTERS = setOf('/', '\\', ':', '*', '?', '"', '<', '>', '|')
}
