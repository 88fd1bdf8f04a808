/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.zenlelix.mobile.ui.library

object MusicLibraryDefaultContentType : Function1<Any?, Nothing?> {
    @Suppress("unused")
    override fun invoke(item: Any?): Nothing? = null
}
