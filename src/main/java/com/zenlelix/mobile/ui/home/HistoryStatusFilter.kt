/*
 * Status filter choices; each label is the text shown in the filter.
 */
package com.zenlelix.mobile.ui.home

enum class HistoryStatusFilter(val label: String) {
    All("全部状态"),
    Active("进行中"),
    Completed("已完成"),
    Failed("失败/取消"),
}
