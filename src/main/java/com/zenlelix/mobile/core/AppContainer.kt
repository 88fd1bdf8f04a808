/*
 * Builds the app's shared objects from the application context. It first picks a cookie jar, then
 * builds one OkHttp client over it and one API client from the configured base URL. Those clients
 * are handed to the repositories that make requests, so they all use the same client instance.
 * Repositories that work on local storage take only the context. The playback controller and the
 * three WeChat repositories are built lazily on first access, and creating the container at all
 * requires the application to be ZenlelixApplication.
 */
package com.zenlelix.mobile.core

import android.content.Context

import com.zenlelix.mobile.BuildConfig
import com.zenlelix.mobile.ZenlelixApplication
import com.zenlelix.mobile.analytics.AppAnalytics
import com.zenlelix.mobile.data.api.ZenlelixApiClient
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackController
import com.zenlelix.mobile.data.artifact.ArtifactRepository
import com.zenlelix.mobile.data.auth.OpenSdkWechatAuthClient
import com.zenlelix.mobile.data.auth.WechatLoginRepository
import com.zenlelix.mobile.data.library.MediaLibraryRepository
import com.zenlelix.mobile.data.net.ApiClientFactory
import com.zenlelix.mobile.data.net.EncryptedCookieStore
import com.zenlelix.mobile.data.net.InMemoryCookieStore
import com.zenlelix.mobile.data.net.PersistentCookieJar
import com.zenlelix.mobile.data.payment.MiniProgramPurchaseRepository
import com.zenlelix.mobile.data.payment.OpenSdkWechatMiniProgramLaunchClient
import com.zenlelix.mobile.data.payment.OpenSdkWechatPayClient
import com.zenlelix.mobile.data.payment.PaymentRepository
import com.zenlelix.mobile.data.repo.AuthRepository
import com.zenlelix.mobile.data.repo.ConnectivityRepository
import com.zenlelix.mobile.data.repo.NetworkAuthRepository
import com.zenlelix.mobile.data.store.CurrentJobStore
import com.zenlelix.mobile.data.upload.FileImportRepository
import com.zenlelix.mobile.data.upload.UploadRepository
import com.zenlelix.mobile.data.upload.UploadWorkRepository

import okhttp3.OkHttpClient

/**
 * Extremely small dependency container.
 */
class AppContainer(context: Context) {

    /**
     * The application context is kept instead of the one passed in, so the container does not hold
     * on to an Activity for as long as it lives.
     */
    private val appContext = context.applicationContext

    /**
     * Read once from AppConfig, which has already trimmed trailing slashes, and reused by the API
     * client, artifact repository and playback controller so they all start from the same base.
     */
    val apiBaseUrl: String = AppConfig.apiBaseUrl

    /** Build flavor. */
    val flavor: String = "prod"

    /**
     * HTTP cookies are kept in [EncryptedCookieStore] wrapped in [PersistentCookieJar].
     *
     * If the encrypted store cannot be created, we fall back to the memory-only
     * [InMemoryCookieStore] and set [cookieStorageWarning] so the screen tells that cookies
     * are kept for this run only.
     */
    private data class CookieJarState(
        val cookieJar: PersistentCookieJar,
        val warning: String?,
    )

    /**
     * runCatching catches any exception thrown while creating the encrypted store or its jar. For
     * example, if EncryptedCookieStore throws, the jar wraps an InMemoryCookieStore instead and
     * the warning becomes non-null.
     */
    private val cookieJarState: CookieJarState = run {
        runCatching {
            PersistentCookieJar(EncryptedCookieStore(appContext))
        }.map { CookieJarState(it, null) }
            .getOrElse {
                CookieJarState(
                    cookieJar = PersistentCookieJar(InMemoryCookieStore()),
                    warning = "匿名身份加密存储不可用，本次仅内存保存，请不要用于正式验证。",
                )
            }
    }

    /**
     * The label is derived only from whether a warning was set, so it always matches
     * cookieStorageWarning.
     */
    val cookieStorageLabel: String = if (cookieJarState.warning == null) "加密持久化已启用" else "仅本次运行保存"

    val cookieStorageWarning: String? = cookieJarState.warning

    /**
     * The cast throws if the application class is not ZenlelixApplication, so the container only
     * works inside that app.
     */
    val analytics: AppAnalytics = (appContext as ZenlelixApplication).analytics

    /**
     * This single client is shared by the API client, the artifact repository and the playback
     * controller, so all of them go through the jar chosen above.
     */
    private val httpClient: OkHttpClient = ApiClientFactory.create(cookieJarState.cookieJar)

    /**
     * The one API client instance serves the auth, connectivity and upload repositories, as well
     * as the WeChat login and payment repositories.
     */
    private val apiClient: ZenlelixApiClient = ZenlelixApiClient(
        baseUrl = apiBaseUrl,
        client = httpClient,
    )

    val authRepository: AuthRepository = NetworkAuthRepository(apiClient)

    val connectivityRepository: ConnectivityRepository = ConnectivityRepository(apiClient)

    /**
     * Built from the context alone, without the HTTP or API client.
     */
    val fileImportRepository: FileImportRepository = FileImportRepository(appContext)

    val mediaLibraryRepository: MediaLibraryRepository = MediaLibraryRepository(appContext)
    val uploadRepository: UploadRepository = UploadRepository(apiClient)

    val uploadWorkRepository: UploadWorkRepository = UploadWorkRepository(appContext)

    /** See [CurrentJobStore]. */
    val currentJobStore: CurrentJobStore = CurrentJobStore(appContext)

    /** See [ArtifactRepository]. */
    val artifactRepository: ArtifactRepository = ArtifactRepository(
        context = appContext,
        apiBaseUrl = apiBaseUrl,
        httpClient = httpClient,
    )

    /**
     * Lazy so the playback controller is only created when it is first used, never at cold start.
     */
    internal val artifactPlaybackController: ArtifactPlaybackController by lazy {
        // Receives the same base URL and HTTP client as artifactRepository, so playback and
        // artifact fetching share one configuration.
        ArtifactPlaybackController(appContext, apiBaseUrl, httpClient)
    }

    /**
     * WeChat login handoff, enabled by `WECHAT_LOGIN_ENABLED`. See [WechatLoginRepository].
     */
    val wechatLoginRepository: WechatLoginRepository by lazy {
        // The same AppConfig.wechatAppId goes to both the SDK client and the repository, so they
        // always work with one id.
        WechatLoginRepository(
            apiClient = apiClient,
            wechatAuthClient = OpenSdkWechatAuthClient(
                context = appContext,
                wechatAppId = AppConfig.wechatAppId,
            ),
            localWechatLoginEnabled = BuildConfig.WECHAT_LOGIN_ENABLED,
            wechatAppId = AppConfig.wechatAppId,
        )
    }

    /**
     * WeChat artifact-purchase handoff, enabled by `WECHAT_PAY_ENABLED`. See [PaymentRepository].
     */
    val paymentRepository: PaymentRepository by lazy {
        // Reuses the shared API client and, like the login repository, passes the same app id to
        // both the SDK client and the repository.
        PaymentRepository(
            apiClient = apiClient,
            wechatPayClient = OpenSdkWechatPayClient(
                context = appContext,
                wechatAppId = AppConfig.wechatAppId,
            ),
            localWechatPayEnabled = BuildConfig.WECHAT_PAY_ENABLED,
            wechatAppId = AppConfig.wechatAppId,
        )
    }

    /**
     * WeChat mini program purchase handoff, enabled by `WECHAT_MINIPROGRAM_LAUNCH_ENABLED`.
     */
    val miniProgramPurchaseRepository: MiniProgramPurchaseRepository by lazy {
        // Needs no API client. The app id and the mini program id both come from AppConfig, so
        // each falls back to its placeholder when the system property is unset.
        MiniProgramPurchaseRepository(
            launchClient = OpenSdkWechatMiniProgramLaunchClient(
                context = appContext,
                wechatAppId = AppConfig.wechatAppId,
            ),
            localLaunchEnabled = BuildConfig.WECHAT_MINIPROGRAM_LAUNCH_ENABLED,
            wechatAppId = AppConfig.wechatAppId,
            miniProgramId = AppConfig.wechatMiniProgramId,
        )
    }
}
