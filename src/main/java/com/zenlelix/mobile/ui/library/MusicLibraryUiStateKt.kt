/*
 * Declares an empty class that has no members or behaviour.
 */
package com.zenlelix.mobile.ui.library

class MusicLibraryUiStateKt {
}
