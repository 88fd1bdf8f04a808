package com.zenlelix.mobile.ui.library

import com.zenlelix.mobile.data.library.MediaLibrarySource
import com.zenlelix.mobile.ui.home.HomeRuntime

/**
 * Holds no state; each method forwards to a top-level function with the same runtime.
 */
internal class MusicLibraryController(
    private val runtime: HomeRuntime,
) {
    fun open() = openMusicSelector(runtime)

    fun close() = closeMusicSelector(runtime)

    fun onPermissionResult(granted: Boolean) = onMusicPermissionResult(runtime, granted)

    fun refresh() = refreshMusicLibrary(runtime)

    fun selectSource(source: MediaLibrarySource) = selectMusicSource(runtime, source)

    fun selectFolder(path: String?) = selectMusicFolder(runtime, path)

    fun updateSearchQuery(query: String) = updateMusicSearchQuery(runtime, query)

    fun selectFile(itemId: String) = selectMusicFile(runtime, itemId)

    fun toggleSelectedView() = toggleMusicSelectedView(runtime)

    fun togglePreview(itemId: String) = toggleMusicPreview(runtime, itemId)

    fun confirmFile() = confirmMusicFile(runtime)

    fun openTasks() = openTasksFromMusicSelector(runtime)
}
