/*
 * Wraps a failing cause with a fixed user-facing message.
 */
package com.zenlelix.mobile.data.library

class MediaLibraryQueryException(
    cause: Throwable
) : Exception("读取本地音乐失败，请稍后重试或使用导入文件。", cause)
