package com.zenlelix.mobile.data.library

enum class MediaLibrarySource { Local, Downloads }
