/*
 * Maps an index to contentType applied to the item at that index; an index outside items throws.
 */
package com.zenlelix.mobile.ui.library

class MusicLibraryContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
