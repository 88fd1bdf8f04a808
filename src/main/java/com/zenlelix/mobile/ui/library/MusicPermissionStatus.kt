/*
 * Lists the four states that music permission can be in.
 */
package com.zenlelix.mobile.ui.library

enum class MusicPermissionStatus {
    Unknown,
    Required,
    Granted,
    Denied
}
