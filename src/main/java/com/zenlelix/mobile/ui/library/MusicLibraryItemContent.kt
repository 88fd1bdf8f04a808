/*
 * Composes one row of a lazy library list. The element at itemIndex is cast to a media item and
 * drawn as a file row, which is marked selected when its id equals the selected id in the UI
 * state. Selection and preview are wrapped as remembered actions that report the item's id to the
 * matching callback.
 */
package com.zenlelix.mobile.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenlelix.mobile.data.artifact.ArtifactPlaybackState
import com.zenlelix.mobile.data.library.MediaLibraryItem

class MusicLibraryItemContent(
    private val items: List<Any?>,
    private val state: MusicLibraryUiState,
    private val playback: ArtifactPlaybackState,
    private val onFileSelected: Function1<String, Unit>,
    private val onFilePreview: Function1<String, Unit>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // Every element of items must be a MediaLibraryItem; any other element, including null,
        // makes this cast throw.
        val item = items[itemIndex] as MediaLibraryItem
        // The row callbacks are kept across recompositions until the callback or the item changes.
        val onSelect = remember(onFileSelected, item) { MusicFileSelectAction(onFileSelected, item) }
        val onPreviewAction = remember(onFilePreview, item) { MusicFilePreviewAction(onFilePreview, item) }
        MusicFileRow(
            item = item,
            selected = state.selectedItemId == item.id,
            playback = playback,
            onClick = onSelect,
            onPreview = onPreviewAction
        )
    }
}
