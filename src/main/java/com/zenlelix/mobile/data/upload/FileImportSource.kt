/*
 * Where an imported file came from, each source paired with a user-facing label.
 */
package com.zenlelix.mobile.data.upload

enum class FileImportSource(
    val label: String,
) {
    Chat("聊天记录"),
    Album("手机相册"),
    LocalFile("本地文件"),
    Shared("分享文件"),
}
