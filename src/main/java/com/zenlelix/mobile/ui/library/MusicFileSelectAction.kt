/*
 * Binds one library item to the selection callback, so invoking it calls the callback with that
 * item's id.
 */
package com.zenlelix.mobile.ui.library

import com.zenlelix.mobile.data.library.MediaLibraryItem

internal class MusicFileSelectAction(
    private val onFileSelected: Function1<String, Unit>,
    private val item: MediaLibraryItem
) : Function0<Unit> {
    override fun invoke() {
        onFileSelected(item.id)
    }
}
