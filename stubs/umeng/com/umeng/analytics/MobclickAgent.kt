// Stand-in for Umeng's MobclickAgent (com.umeng.analytics), which no registry here serves.
// It holds only the members analytics/UmengAnalytics.kt calls, sends nothing anywhere and records
// each call in UmengCalls, so a run or a test can see what the app reported.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    enum class PageMode { AUTO, MANUAL }

    @JvmStatic fun setCatchUncaughtExceptions(enabled: Boolean) = UmengCalls.record("setCatchUncaughtExceptions", enabled)
    @JvmStatic fun setPageCollectionMode(mode: PageMode) = UmengCalls.record("setPageCollectionMode", mode)
    @JvmStatic fun onPageStart(page: String) = UmengCalls.record("onPageStart", page)
    @JvmStatic fun onPageEnd(page: String) = UmengCalls.record("onPageEnd", page)

    @JvmStatic fun onEventObject(context: Context, eventId: String, properties: Map<String, Any>) =
        UmengCalls.record("onEventObject", eventId, properties)
}

/** What the stand-in was asked, in order: "name(arg, ...)" a call. */
object UmengCalls {
    private val calls = mutableListOf<String>()

    @Synchronized
    fun record(name: String, vararg args: Any?) {
        val call = "$name(${args.joinToString()})"
        calls += call
        Log.i("UmengStandIn", call)
    }

    @Synchronized
    fun all(): List<String> = calls.toList()
}
