/*
 * Binds one library item to the preview callback, so invoking it passes that item's id.
 */
package com.zenlelix.mobile.ui.library

import com.zenlelix.mobile.data.library.MediaLibraryItem

internal class MusicFilePreviewAction(
    private val onFilePreview: Function1<String, Unit>,
    private val item: MediaLibraryItem
) : Function0<Unit> {
    override fun invoke() {
        onFilePreview(item.id)
    }
}
