/*
 * Holds one immutable snapshot of the music library screen. Every property in the class body is a
 * getter with no backing field, so folders, the visible list, the selected item and both counts
 * are recomputed from items on each read rather than cached.
 */
package com.zenlelix.mobile.ui.library

import com.zenlelix.mobile.data.library.MediaLibraryFolder
import com.zenlelix.mobile.data.library.MediaLibraryItem
import com.zenlelix.mobile.data.library.MediaLibraryPresentation
import com.zenlelix.mobile.data.library.MediaLibrarySource

data class MusicLibraryUiState(
    val isVisible: Boolean = false,
    val permissionStatus: MusicPermissionStatus = MusicPermissionStatus.Unknown,
    val isLoading: Boolean = false,
    val items: List<MediaLibraryItem> = emptyList(),
    val source: MediaLibrarySource = MediaLibrarySource.Local,
    val selectedFolderPath: String? = null,
    val searchQuery: String = "",
    val selectedItemId: String? = null,
    val showOnlySelected: Boolean = false,
    val errorMessage: String? = null
) {
    val folders: List<MediaLibraryFolder>
        get() = MediaLibraryPresentation.folders(items, source)
    val visibleItems: List<MediaLibraryItem>
        get() = if (showOnlySelected) {
            // When showOnlySelected is true, the folder and search filters are ignored. The list
            // holds just the selected item, or is empty when selectedItemId is null or matches no
            // item.
            listOfNotNull(selectedItem)
        } else {
            MediaLibraryPresentation.visibleItems(
                items,
                source,
                selectedFolderPath,
                searchQuery
            )
        }
    val selectedItem: MediaLibraryItem?
        get() = items.firstOrNull { it.id == selectedItemId }
    /**
     * Counts every item, downloads included, so it is never less than downloadCount.
     */
    val localCount: Int
        get() = items.size
    val downloadCount: Int
        get() = items.count { it.isDownload }
}
