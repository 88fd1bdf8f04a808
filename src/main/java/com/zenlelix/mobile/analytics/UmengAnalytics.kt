/*
 * Sends analytics through the Umeng SDK only after the user accepts the current privacy agreement
 * version. Pre-initialization runs first, with identifier and app-list collection switched off,
 * and full initialization waits until consent is stored. Until then track drops events, and
 * afterwards it adds the flavor to each. The screen and activity hooks keep at most one manual
 * page open: they end it on pause or on a screen change and start the current screen once the SDK
 * is initialized and the activity is resumed. Every public method is synchronized on the instance,
 * which guards the shared state.
 */
package com.zenlelix.mobile.analytics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class UmengAnalytics(
    context: Context,
    private val appKey: String,
    private val channel: String,
    private val flavor: String,
    private val enabled: Boolean,
    private val debugLogging: Boolean,
) : AppAnalytics {
    private val appContext = context.applicationContext
    private val consentStore = AnalyticsConsentStore(appContext)
    /**
     * When analytics is disabled or the key or channel is blank, no SDK call is made, and
     * requiresPrivacyAgreement reads false.
     */
    private val configured = enabled && appKey.isNotBlank() && channel.isNotBlank()
    private var preInitialized = false
    private var initialized = false
    private var currentScreen = AnalyticsScreen.Home
    /**
     * Non-null while a page start has been sent without its matching end; this blocks a second
     * start.
     */
    private var activeMobClickPage: String? = null
    private var activityResumed = false

    override val requiresPrivacyAgreement: Boolean
        @Synchronized get() = configured && !consentStore.isGranted()

    @Synchronized
    override fun preInitialize() {
        if (!configured || preInitialized) return
        // preInitialized becomes true only if every call succeeds. After a failure it stays false,
        // so the next call retries.
        runCatching {
            UMConfigure.setLogEnabled(debugLogging)
            UMConfigure.enableImeiCollection(false)
            UMConfigure.enableImsiCollection(false)
            UMConfigure.enableIccidCollection(false)
            UMConfigure.enableWiFiMacCollection(false)
            disableLegacyApplicationListCollection()
            UMConfigure.preInit(appContext, appKey, channel)
            preInitialized = true
        }.onFailure {
            Log.w(TAG, "Umeng pre-initialization failed; analytics remains disabled")
        }
    }

    @Synchronized
    override fun initializeIfConsented() {
        if (!configured || initialized || !consentStore.isGranted()) return
        // Pre-initializes on demand, then checks again because that attempt can fail.
        if (!preInitialized) preInitialize()
        if (!preInitialized) return

        runCatching {
            MobclickAgent.setCatchUncaughtExceptions(false)
            UMConfigure.init(appContext, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null)
            // Manual mode means pages are reported only through the start and end calls made by
            // the helpers below.
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
            // This must be set before startCurrentPageIfNeeded, which returns early while
            // initialized is false.
            initialized = true
            startCurrentPageIfNeeded()
        }.onFailure {
            Log.w(TAG, "Umeng initialization failed; analytics remains disabled")
        }
    }

    @Synchronized
    override fun acceptPrivacyAgreement() {
        if (!configured) return
        // apply updates the in-memory preferences at once, so the isGranted check inside
        // initializeIfConsented sees the new version.
        consentStore.grant()
        initializeIfConsented()
    }

    @Synchronized
    override fun onScreenChanged(screen: AnalyticsScreen) {
        // Skips only when that screen's page is already open. Otherwise the screen is recorded
        // even while the SDK is uninitialized or the activity is paused, so a later start uses it.
        if (currentScreen == screen && activeMobClickPage == screen.pageName) return
        currentScreen = screen
        if (!initialized || !activityResumed) return
        // Example: with home open, a change to Tasks sends onPageEnd("home"), then
        // onPageStart("tasks").
        endActivePage()
        startCurrentPageIfNeeded()
    }

    @Synchronized
    override fun onActivityResumed(screen: AnalyticsScreen) {
        currentScreen = screen
        activityResumed = true
        startCurrentPageIfNeeded()
    }

    @Synchronized
    override fun onActivityPaused() {
        activityResumed = false
        endActivePage()
    }

    @Synchronized
    override fun track(event: AnalyticsEvent) {
        // Events arriving before initialization are dropped, not queued.
        if (!initialized) return
        val properties =
            HashMap<String, Any>(event.properties.size + 1).apply {
                putAll(event.properties)
                // The flavor key is not in AnalyticsPropertyKeys.ALL. It is added here, after
                // event validation, and the map is sized for the properties plus this entry.
                put(FLAVOR_PROPERTY, flavor)
            }
        runCatching {
            MobclickAgent.onEventObject(appContext, event.id, properties)
        }.onFailure {
            Log.w(TAG, "Umeng event dispatch failed")
        }
    }

    private fun startCurrentPageIfNeeded() {
        if (!initialized || !activityResumed || activeMobClickPage != null) return
        val page = currentScreen.pageName
        MobclickAgent.onPageStart(page)
        activeMobClickPage = page
    }

    private fun endActivePage() {
        activeMobClickPage?.let(MobclickAgent::onPageEnd)
        activeMobClickPage = null
    }

    @Suppress("DEPRECATION")
    private fun disableLegacyApplicationListCollection() {
        UMConfigure.enableAplCollection(false)
    }

    private class AnalyticsConsentStore(context: Context) {
        private val preferences =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        /**
         * A missing key reads as 0, which the policy treats as not granted.
         */
        fun isGranted(): Boolean = AnalyticsConsentPolicy.isGranted(preferences.getInt(KEY_AGREEMENT_VERSION, 0))

        fun grant() {
            preferences.edit().putInt(KEY_AGREEMENT_VERSION, AnalyticsConsentPolicy.CURRENT_VERSION).apply()
        }
    }

    private companion object {
        const val TAG = "ZenlelixAnalytics"
        const val PREFERENCES_NAME = "zenlelix_analytics_consent"
        const val KEY_AGREEMENT_VERSION = "agreement_version"
        const val FLAVOR_PROPERTY = "flavor"
    }
}
