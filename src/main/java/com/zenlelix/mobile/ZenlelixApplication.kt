package com.zenlelix.mobile

import android.app.Application
import androidx.work.Configuration
import com.zenlelix.mobile.analytics.AppAnalytics
import com.zenlelix.mobile.analytics.UmengAnalytics
import com.zenlelix.mobile.core.AppContainer

/**
 * Owns the analytics and the app's one AppContainer. WorkManager is initialised on demand from
 * [workManagerConfiguration], since no library manifest registers its start-up provider here.
 */
class ZenlelixApplication : Application(), Configuration.Provider {
    lateinit var analytics: AppAnalytics
        private set

    /** Built on first use, after analytics, which the container reads. */
    val container: AppContainer by lazy { AppContainer(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        analytics = UmengAnalytics(
            context = this,
            appKey = UMENG_APP_KEY,
            channel = UMENG_CHANNEL,
            flavor = FLAVOR,
            enabled = true,
            debugLogging = false,
        )
        // Pre-initialisation collects nothing; the SDK starts only once the agreement is accepted.
        analytics.preInitialize()
        analytics.initializeIfConsented()
    }

    private companion object {
        const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
        const val UMENG_CHANNEL = "official"
        const val FLAVOR = "prod"
    }
}
