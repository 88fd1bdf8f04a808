/*
 * Screens reported as pages, identified by their lowercase pageName.
 */
package com.zenlelix.mobile.analytics

enum class AnalyticsScreen(val pageName: String) {
    Home("home"),
    Tasks("tasks"),
    Mine("mine"),
}
