/*
 * Drives the home screen's music picker through HomeRuntime extension functions that rewrite the
 * musicSelector part of the shared _uiState flow, while the controller class only forwards calls.
 * Opening checks audio permission and, if it is granted, starts an asynchronous library load kept
 * in musicLibraryJob. A later refresh cancels that job, and so does closing. Previews play through
 * artifactPlaybackController under ids from MediaLibraryPresentation. Confirming hides the picker
 * and passes the chosen item's uri to importFile.
 */
package com.zenlelix.mobile.ui.library

import android.net.Uri
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackSpec
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackState
import com.zenlelix.mobile.data.library.MediaLibraryPermissionException
import com.zenlelix.mobile.data.library.MediaLibraryPresentation
import com.zenlelix.mobile.data.library.MediaLibrarySource
import com.zenlelix.mobile.data.upload.FileImportSource
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.HomeTab
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.selectTab
import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import com.zenlelix.mobile.ui.workspace.importFile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Gives UI code a narrow entry point into the music-selector functions, and each method delegates
 * one-to-one to the matching HomeRuntime extension.
 */
internal class MusicLibraryController(
    private val runtime: HomeRuntime,
) {
    fun open() = runtime.openMusicSelector()

    fun close() = runtime.closeMusicSelector()

    fun onPermissionResult(granted: Boolean) = runtime.onMusicPermissionResult(granted)

    fun refresh() = runtime.refreshMusicLibrary()

    fun selectSource(source: MediaLibrarySource) = runtime.selectMusicSource(source)

    fun selectFolder(path: String?) = runtime.selectMusicFolder(path)

    fun updateSearchQuery(query: String) = runtime.updateMusicSearchQuery(query)

    fun selectFile(itemId: String) = runtime.selectMusicFile(itemId)

    fun toggleSelectedView() = runtime.toggleMusicSelectedView()

    fun togglePreview(itemId: String) = runtime.toggleMusicPreview(itemId)

    fun confirmFile() = runtime.confirmMusicFile()

    fun openTasks() = runtime.openTasksFromMusicSelector()
}

internal fun HomeRuntime.openMusicSelector() {
    // Opening is ignored while an upload is in progress.
    if (_uiState.value.viewStatus == HomeViewStatus.Uploading) return

    val permissionGranted = mediaLibraryRepository.hasAudioPermission()
    // Stops whatever is playing and resets playbackState, so earlier playback does not carry into
    // the picker.
    artifactPlaybackController.stop()
    _uiState.update {
        // Replaces the whole selector state rather than copying it, so a previous selection,
        // query, folder or item list is dropped on every open.
        it.copy(
            musicSelector = MusicLibraryUiState(
                isVisible = true,
                permissionStatus = if (permissionGranted) {
                    MusicPermissionStatus.Granted
                } else {
                    MusicPermissionStatus.Required
                }
            ),
            playbackState = ArtifactPlaybackState()
        )
    }
    // Without permission, the state stays Required and nothing loads until onMusicPermissionResult
    // reports a grant.
    if (permissionGranted) {
        refreshMusicLibrary()
    }
}

internal fun HomeRuntime.closeMusicSelector() {
    // Cancels an in-flight load so its result is not written into the hidden selector.
    musicLibraryJob?.cancel()
    musicLibraryJob = null
    val activeArtifactId = _uiState.value.playbackState.activeArtifactId
    // Stops playback only when its id carries the library preview prefix, and other playback keeps
    // running. A null id compares false against true, so it is left alone.
    if (activeArtifactId?.startsWith(MediaLibraryPresentation.PLAYBACK_ID_PREFIX) == true) {
        artifactPlaybackController.stop()
    }
    // Only isVisible changes, and items, selection and filters stay in state until the next open
    // replaces them.
    _uiState.update {
        it.copy(
            musicSelector = it.musicSelector.copy(
                isVisible = false
            )
        )
    }
}

/**
 * Clears any earlier error. Denied is recorded only here, while Required is what the other
 * functions set when permission is absent.
 */
internal fun HomeRuntime.onMusicPermissionResult(granted: Boolean) {
    _uiState.update {
        it.copy(
            musicSelector = it.musicSelector.copy(
                permissionStatus = if (granted) {
                    MusicPermissionStatus.Granted
                } else {
                    MusicPermissionStatus.Denied
                },
                errorMessage = null
            )
        )
    }
    if (granted) {
        refreshMusicLibrary()
    }
}

internal fun HomeRuntime.refreshMusicLibrary() {
    // A refresh for a hidden selector does nothing.
    if (!_uiState.value.musicSelector.isVisible) return
    // Permission is checked again on every refresh because it can change between opens, and the
    // list is emptied so stale items do not show.
    if (!mediaLibraryRepository.hasAudioPermission()) {
        _uiState.update {
            it.copy(
                musicSelector = it.musicSelector.copy(
                    permissionStatus = MusicPermissionStatus.Required,
                    isLoading = false,
                    items = emptyList()
                )
            )
        }
        return
    }

    // Cancels the previous load first so that only the newest result reaches the state.
    musicLibraryJob?.cancel()
    _uiState.update {
        it.copy(
            musicSelector = it.musicSelector.copy(
                permissionStatus = MusicPermissionStatus.Granted,
                isLoading = true,
                errorMessage = null
            )
        )
    }
    musicLibraryJob = viewModelScope.launch {
        runCatching {
            mediaLibraryRepository.loadAudio()
        }.onSuccess { items ->
            _uiState.update { current ->
                val selectedItemId = current.musicSelector.selectedItemId
                    ?.takeIf { selectedId -> items.any { it.id == selectedId } }
                // The previous selection survives only if its id is still in the new list. For
                // example, a selected id that is missing from the loaded items becomes null.
                current.copy(
                    musicSelector = current.musicSelector.copy(
                        isLoading = false,
                        items = items,
                        selectedItemId = selectedItemId,
                        errorMessage = null
                    )
                )
            }
        }.onFailure { throwable ->
            _uiState.update {
                // On failure the old items stay. A MediaLibraryPermissionException sets Required,
                // other errors keep the current status, and a throwable without a message gets a
                // fixed retry message.
                it.copy(
                    musicSelector = it.musicSelector.copy(
                        permissionStatus = if (throwable is MediaLibraryPermissionException) {
                            MusicPermissionStatus.Required
                        } else {
                            it.musicSelector.permissionStatus
                        },
                        isLoading = false,
                        errorMessage = throwable.message ?: "读取本地音乐失败，请稍后重试。"
                    )
                )
            }
        }
    }
}

internal fun HomeRuntime.selectMusicSource(source: MediaLibrarySource) {
    // Clears the folder path and leaves the selected-only view, but keeps the search query and the
    // selection.
    _uiState.update {
        it.copy(
            musicSelector = it.musicSelector.copy(
                source = source,
                selectedFolderPath = null,
                showOnlySelected = false
            )
        )
    }
}

internal fun HomeRuntime.selectMusicFolder(path: String?) {
    // Changing the folder, like changing the query below, switches showOnlySelected off.
    _uiState.update {
        it.copy(musicSelector = it.musicSelector.copy(selectedFolderPath = path, showOnlySelected = false))
    }
}

internal fun HomeRuntime.updateMusicSearchQuery(query: String) {
    _uiState.update {
        it.copy(musicSelector = it.musicSelector.copy(searchQuery = query, showOnlySelected = false))
    }
}

internal fun HomeRuntime.selectMusicFile(itemId: String) {
    // Choosing the already selected item deselects it, because takeIf yields null when itemId
    // equals the current selection. Deselecting also turns off showOnlySelected, since that view
    // needs a selected item.
    _uiState.update { current ->
        val selectedItemId = itemId.takeIf { current.musicSelector.selectedItemId != it }
        current.copy(
            musicSelector = current.musicSelector.copy(
                selectedItemId = selectedItemId,
                showOnlySelected = if (selectedItemId == null) false else current.musicSelector.showOnlySelected
            )
        )
    }
}

internal fun HomeRuntime.toggleMusicSelectedView() {
    _uiState.update { current ->
        if (current.musicSelector.selectedItem == null) {
            return@update current
        }
        // Turning the view on also switches to Local and clears both folder and query. Turning it
        // off restores nothing and leaves them as they are.
        val nextShowSelected = !current.musicSelector.showOnlySelected
        current.copy(
            musicSelector = current.musicSelector.copy(
                showOnlySelected = nextShowSelected,
                source = if (nextShowSelected) MediaLibrarySource.Local else current.musicSelector.source,
                selectedFolderPath = if (nextShowSelected) null else current.musicSelector.selectedFolderPath,
                searchQuery = if (nextShowSelected) "" else current.musicSelector.searchQuery
            )
        )
    }
}

internal fun HomeRuntime.toggleMusicPreview(itemId: String) {
    // Unknown ids are ignored. The id passed to playback comes from MediaLibraryPresentation, and
    // closeMusicSelector stops playback whose id starts with PLAYBACK_ID_PREFIX.
    val item = _uiState.value.musicSelector.items.firstOrNull { it.id == itemId } ?: return
    artifactPlaybackController.toggle(
        ArtifactPlaybackSpec(
            id = MediaLibraryPresentation.playbackId(item),
            url = item.uri
        )
    )
}

internal fun HomeRuntime.confirmMusicFile() {
    // Does nothing without a selection. Otherwise the preview stops and the selector hides before
    // the import begins.
    val selectedItem = _uiState.value.musicSelector.selectedItem ?: return
    artifactPlaybackController.stop()
    _uiState.update {
        it.copy(musicSelector = it.musicSelector.copy(isVisible = false))
    }
    // The stored uri string is parsed back into a Uri and imported as a local file.
    importFile(Uri.parse(selectedItem.uri), FileImportSource.LocalFile)
}

internal fun HomeRuntime.openTasksFromMusicSelector() {
    // Closing through closeMusicSelector cancels the load and stops any library preview before the
    // Tasks tab is selected.
    closeMusicSelector()
    selectTab(HomeTab.Tasks)
}
