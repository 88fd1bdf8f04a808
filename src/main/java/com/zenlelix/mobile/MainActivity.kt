package com.zenlelix.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelProvider
import com.zenlelix.mobile.analytics.AnalyticsScreen
import com.zenlelix.mobile.analytics.AppAnalytics
import com.zenlelix.mobile.data.upload.FileImportSource
import com.zenlelix.mobile.ui.home.AnalyticsConsentDialog
import com.zenlelix.mobile.ui.home.HomeAction
import com.zenlelix.mobile.ui.home.HomeScreen
import com.zenlelix.mobile.ui.home.HomeTab
import com.zenlelix.mobile.ui.home.HomeViewModel
import com.zenlelix.mobile.ui.theme.ZenlelixTheme

/**
 * The app's one screen. It builds [HomeViewModel] from the application's container, shows
 * [HomeScreen], asks for the analytics agreement while it is required, and reports the lifecycle
 * and the visible tab to analytics.
 *
 * launchMode is singleTop: the WeChat callback activities bring it back through [onNewIntent]
 * (their result travels on the event buses), and a file shared to the app arrives there too.
 */
class MainActivity : ComponentActivity() {
    private lateinit var viewModel: HomeViewModel
    private lateinit var analytics: AppAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val container = (application as ZenlelixApplication).container
        analytics = container.analytics
        viewModel = ViewModelProvider(
            this,
            HomeViewModel.Factory(
                connectivityRepository = container.connectivityRepository,
                fileImportRepository = container.fileImportRepository,
                mediaLibraryRepository = container.mediaLibraryRepository,
                uploadWorkRepository = container.uploadWorkRepository,
                currentJobStore = container.currentJobStore,
                artifactRepository = container.artifactRepository,
                artifactPlaybackController = container.artifactPlaybackController,
                authRepository = container.authRepository,
                wechatLoginRepository = container.wechatLoginRepository,
                paymentRepository = container.paymentRepository,
                miniProgramPurchaseRepository = container.miniProgramPurchaseRepository,
                analytics = container.analytics,
                flavor = container.flavor,
                apiBaseUrl = container.apiBaseUrl,
                cookieStorageLabel = container.cookieStorageLabel,
                cookieStorageWarning = container.cookieStorageWarning,
            ),
        )[HomeViewModel::class.java]

        setContent {
            ZenlelixTheme {
                val state by viewModel.uiState.collectAsState()
                // Read once per composition host: accepting hides the dialog, and the stored
                // agreement keeps it hidden on later starts.
                var showConsent by remember { mutableStateOf(analytics.requiresPrivacyAgreement) }
                LaunchedEffect(state.selectedTab) {
                    analytics.onScreenChanged(state.selectedTab.toAnalyticsScreen())
                }
                HomeScreen(state, viewModel::onAction)
                if (showConsent) {
                    AnalyticsConsentDialog(
                        onAccept = {
                            analytics.acceptPrivacyAgreement()
                            showConsent = false
                        },
                        onDecline = { finish() },
                    )
                }
            }
        }

        // A recreated activity keeps its launch intent, so only a fresh start imports it.
        if (savedInstanceState == null) {
            importSharedFile(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        importSharedFile(intent)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onAppResumed()
        analytics.onActivityResumed(viewModel.uiState.value.selectedTab.toAnalyticsScreen())
    }

    override fun onPause() {
        analytics.onActivityPaused()
        super.onPause()
    }

    /**
     * An audio or video file sent through the system share sheet goes to the workspace as a
     * shared import. Any other intent (the launcher's, WeChat's return) imports nothing.
     */
    private fun importSharedFile(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val type = intent.type.orEmpty()
        if (!type.startsWith("audio/") && !type.startsWith("video/")) return
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: return
        viewModel.onAction(HomeAction.Workspace.ImportFile(uri, FileImportSource.Shared))
    }

    private fun HomeTab.toAnalyticsScreen(): AnalyticsScreen = when (this) {
        HomeTab.Home -> AnalyticsScreen.Home
        HomeTab.Tasks -> AnalyticsScreen.Tasks
        HomeTab.Mine -> AnalyticsScreen.Mine
    }
}
