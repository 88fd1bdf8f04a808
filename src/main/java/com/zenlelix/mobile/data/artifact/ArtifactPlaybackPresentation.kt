/*
 * Turns player error codes and sets of audio outputs into the user-facing strings the controller
 * publishes, and decides when an output change counts as a disconnect. The route labels also serve
 * as route identity: isExternalRoute and the disconnect checks compare these exact strings, so
 * editing a label changes behavior.
 */
package com.zenlelix.mobile.data.artifact

import androidx.media3.common.PlaybackException

internal object ArtifactPlaybackPresentation {
    const val DEFAULT_ROUTE_LABEL = "扬声器/听筒"
    const val ROUTE_DISCONNECTED_NOTICE = "音频设备已断开，已暂停播放。"

    fun safeErrorMessage(error: PlaybackException): String = safeErrorMessage(error.errorCodeName)

    /**
     * Case-insensitive substring tests in order, where the first match wins. A null name becomes
     * empty and gets the generic message. For example, ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
     * contains NETWORK.
     */
    fun safeErrorMessage(errorCodeName: String?): String {
        val code = errorCodeName.orEmpty()
        return when {
            code.contains("NETWORK", ignoreCase = true) ||
                code.contains("BAD_HTTP_STATUS", ignoreCase = true) ||
                code.contains("IO_UNSPECIFIED", ignoreCase = true) ->
                "网络连接不稳定，播放中断。"

            code.contains("FILE_NOT_FOUND", ignoreCase = true) ->
                "结果文件暂时无法读取，请稍后重试。"

            code.contains("NO_PERMISSION", ignoreCase = true) ->
                "当前没有权限播放这个结果，请刷新任务后重试。"

            code.contains("DECOD", ignoreCase = true) ||
                code.contains("PARS", ignoreCase = true) ||
                code.contains("FORMAT", ignoreCase = true) ->
                "当前文件暂不支持在线播放，请下载后使用其他应用打开。"

            else -> "播放失败，请稍后重试。"
        }
    }

    /**
     * Priority is Bluetooth, then wired or USB, then the default. A set holding only Other, or an
     * empty set, also yields the default.
     */
    fun routeLabel(routes: Set<ArtifactAudioRoute>): String =
        when {
            ArtifactAudioRoute.Bluetooth in routes -> "蓝牙"
            ArtifactAudioRoute.WiredHeadset in routes ||
                ArtifactAudioRoute.UsbAudio in routes -> "耳机"
            ArtifactAudioRoute.Speaker in routes ||
                ArtifactAudioRoute.Earpiece in routes -> DEFAULT_ROUTE_LABEL
            else -> DEFAULT_ROUTE_LABEL
        }

    /**
     * True only when an external label changes to the default label.
     */
    fun shouldPauseForRouteChange(previous: String, next: String): Boolean =
        previous != next &&
            isExternalRoute(previous) &&
            next == DEFAULT_ROUTE_LABEL

    fun shouldShowRouteDisconnectedNotice(
        previous: String,
        next: String,
        armed: Boolean,
    ): Boolean = armed && shouldPauseForRouteChange(previous, next)

    fun isExternalRoute(label: String): Boolean = label == "蓝牙" || label == "耳机"
}
