/*
 * Maps an index to the key of the item at that index; key must return a non-null value.
 */
package com.zenlelix.mobile.ui.library

class MusicLibraryItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
