/*
 * Builds display data from library items: folder rows with counts, a filtered item list and short
 * metadata text. Both folders and visibleItems first pass items through forSource, so the
 * Downloads source keeps only download items in either view. The formatters depend only on their
 * input and the root locale.
 */
package com.zenlelix.mobile.data.library

import com.zenlelix.mobile.data.catalog.MediaInputPolicy
import java.util.Locale

object MediaLibraryPresentation {
    const val PLAYBACK_ID_PREFIX = "music-library:"

    /**
     * Example: item id 42 gives music-library:42.
     */
    fun playbackId(item: MediaLibraryItem): String = "$PLAYBACK_ID_PREFIX${item.id}"

    fun isSupportedAudioInput(displayName: String): Boolean =
        MediaInputPolicy.getExtension(displayName) in MediaInputPolicy.acceptedAudioExtensions

    fun folders(
        items: List<MediaLibraryItem>,
        source: MediaLibrarySource
    ): List<MediaLibraryFolder> {
        val sourceItems = forSource(items, source)
        // A null path and a blank path land in the same group, whose path becomes null below.
        val grouped = sourceItems.groupBy { it.relativePath.orEmpty() }
        val groupedFolders = grouped.map { (path, group) ->
            MediaLibraryFolder(
                path = path.ifBlank { null },
                label = group.firstOrNull()?.folderLabel ?: "其他",
                count = group.size
            )
        }.sortedWith(
            compareByDescending<MediaLibraryFolder> { it.count }
                .thenBy { it.label }
        )
        // The leading row with null path counts every source item, because a null folderPath
        // applies no folder filter in visibleItems.
        return listOf(
            MediaLibraryFolder(
                path = null,
                label = "全部",
                count = sourceItems.size
            )
        ) + groupedFolders
    }

    fun visibleItems(
        items: List<MediaLibraryItem>,
        source: MediaLibrarySource,
        folderPath: String?,
        query: String
    ): List<MediaLibraryItem> {
        // The query is trimmed and lowercased once, so a blank query matches every item.
        val normalizedQuery = query.trim().lowercase(Locale.getDefault())
        return forSource(items, source).filter { item ->
            val matchesFolder = folderPath == null || item.relativePath == folderPath
            val matchesQuery = normalizedQuery.isBlank() ||
                item.displayName.lowercase(Locale.getDefault()).contains(normalizedQuery)
            matchesFolder && matchesQuery
        }
    }

    /**
     * Parts that are empty or zero are dropped, e.g. a file with no extension and unknown size
     * shows only its duration.
     */
    fun metadata(item: MediaLibraryItem): String =
        listOfNotNull(
            extension(item.displayName).ifBlank { null },
            formatDuration(item.durationMs).takeIf { item.durationMs > 0L },
            formatSize(item.sizeBytes).takeIf { item.sizeBytes > 0L }
        ).joinToString("   ")

    fun extension(displayName: String): String =
        displayName.substringAfterLast('.', missingDelimiterValue = "")
            .uppercase(Locale.ROOT)

    fun formatDuration(durationMs: Long): String {
        val safeDurationMs = durationMs.coerceAtLeast(0L)
        // Example: 125_400 ms is 125 s, shown as 02:05; minutes are not capped at 59.
        val totalSeconds = safeDurationMs / 1_000L
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "%02d:%02d".format(Locale.ROOT, minutes, seconds)
    }

    /**
     * Example: 1_572_864 bytes gives 1.50MB, 2048 gives 2.00KB, and a negative size gives 0B.
     */
    fun formatSize(sizeBytes: Long): String = when {
        sizeBytes >= 1024L * 1024L ->
            "%.2fMB".format(
                Locale.ROOT,
                sizeBytes / (1024.0 * 1024.0)
            )
        sizeBytes >= 1024L -> "%.2fKB".format(Locale.ROOT, sizeBytes / 1024.0)
        else -> "${sizeBytes.coerceAtLeast(0L)}B"
    }

    private fun forSource(
        items: List<MediaLibraryItem>,
        source: MediaLibrarySource
    ): List<MediaLibraryItem> =
        if (source == MediaLibrarySource.Downloads) items.filter { it.isDownload } else items
}
