/*
 * Exception with a fixed user-facing message and no cause.
 */
package com.zenlelix.mobile.data.library

class MediaLibraryPermissionException :
    Exception("需要允许访问设备上的音乐和音频。")
