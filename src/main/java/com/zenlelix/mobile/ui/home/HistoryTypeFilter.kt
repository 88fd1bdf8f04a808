/*
 * Job type buckets with labels; All turns off type filtering.
 */
package com.zenlelix.mobile.ui.home

enum class HistoryTypeFilter(val label: String) {
    All("全部类型"),
    Separation("音轨分离"),
    Cleanup("音频清理"),
    Midi("MIDI"),
    Professional("专业处理"),
    Other("其他"),
}
