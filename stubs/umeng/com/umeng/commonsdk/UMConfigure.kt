// Stand-in for Umeng's UMConfigure (com.umeng.commonsdk), which no registry here serves.
// It holds only the members analytics/UmengAnalytics.kt calls, sends nothing anywhere and records
// each call in UmengCalls, so a run or a test can see what the app asked of the analytics SDK.
package com.umeng.commonsdk

import android.content.Context
import com.umeng.analytics.UmengCalls

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic fun setLogEnabled(enabled: Boolean) = UmengCalls.record("setLogEnabled", enabled)
    @JvmStatic fun enableImeiCollection(enabled: Boolean) = UmengCalls.record("enableImeiCollection", enabled)
    @JvmStatic fun enableImsiCollection(enabled: Boolean) = UmengCalls.record("enableImsiCollection", enabled)
    @JvmStatic fun enableIccidCollection(enabled: Boolean) = UmengCalls.record("enableIccidCollection", enabled)
    @JvmStatic fun enableWiFiMacCollection(enabled: Boolean) = UmengCalls.record("enableWiFiMacCollection", enabled)

    @Deprecated("Kept for the app's legacy opt-out call")
    @JvmStatic fun enableAplCollection(enabled: Boolean) = UmengCalls.record("enableAplCollection", enabled)

    @JvmStatic fun preInit(context: Context, appKey: String, channel: String) =
        UmengCalls.record("preInit", appKey, channel)

    @JvmStatic fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) =
        UmengCalls.record("init", appKey, channel, deviceType)
}
