/*
 * Gathers the home screen's repositories, coroutine scope, job handles and bookkeeping collections
 * into one object whose members extension functions elsewhere read and change as shared mutable
 * state. Screen state lives in a single MutableStateFlow seeded at construction and exposed
 * through a read-only view. The extensions change that state with update calls and launch their
 * work in viewModelScope.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.analytics.AnalyticsReporter
import com.zenlelix.mobile.data.artifact.ArtifactPlaybackController
import com.zenlelix.mobile.data.artifact.ArtifactRepository
import com.zenlelix.mobile.data.auth.WechatLoginRepository
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.library.MediaLibraryRepository
import com.zenlelix.mobile.data.payment.MiniProgramPurchaseRepository
import com.zenlelix.mobile.data.payment.PaymentRepository
import com.zenlelix.mobile.data.repo.AuthRepository
import com.zenlelix.mobile.data.repo.ConnectivityRepository
import com.zenlelix.mobile.data.store.CurrentJobStore
import com.zenlelix.mobile.data.upload.FileImportRepository
import com.zenlelix.mobile.data.upload.UploadWorkRepository
import com.zenlelix.mobile.ui.workspace.ProcessingItemUi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Twelve attempts at the 1000 ms interval below come to about 12 seconds of payment polling.
 */
internal const val PAYMENT_POLL_ATTEMPTS = 12
internal const val PAYMENT_POLL_INTERVAL_MS = 1000L
internal const val POLL_INTERVAL_MS = 2200L

/**
 * flavor, apiBaseUrl and the two cookie storage values are plain parameters, not properties: they
 * only seed the initial state, so later code reaches them through uiState.
 */
internal class HomeRuntime internal constructor(
    internal val connectivityRepository: ConnectivityRepository,
    internal val fileImportRepository: FileImportRepository,
    internal val mediaLibraryRepository: MediaLibraryRepository,
    internal val uploadWorkRepository: UploadWorkRepository,
    internal val currentJobStore: CurrentJobStore,
    internal val artifactRepository: ArtifactRepository,
    internal val artifactPlaybackController: ArtifactPlaybackController,
    internal val authRepository: AuthRepository,
    internal val wechatLoginRepository: WechatLoginRepository,
    internal val paymentRepository: PaymentRepository,
    internal val miniProgramPurchaseRepository: MiniProgramPurchaseRepository,
    internal val analytics: AnalyticsReporter,
    internal val viewModelScope: CoroutineScope,
    flavor: String,
    apiBaseUrl: String,
    cookieStorageLabel: String,
    cookieStorageWarning: String?,
) {
    /**
     * Every Job handle here starts as null.
     */
    internal var midiPipelineJob: Job? = null
    internal var pollJob: Job? = null
    internal var uploadObservationJob: Job? = null
    internal var musicLibraryJob: Job? = null
    internal var paymentRestoreJob: Job? = null
    internal var paymentPollJob: Job? = null
    /**
     * Each string key maps to one Job, so putting a second Job under the same key replaces the
     * stored handle without cancelling the first job.
     */
    internal val artifactTransferJobs = mutableMapOf<String, Job>()
    internal val artifactBatchDownloadJobs = mutableMapOf<String, Job>()
    /**
     * Both counters are Long values starting at 0.
     */
    internal var focusRequestSequence = 0L
    internal var mineRequestSequence = 0L

    /**
     * Sets of string ids, so adding an id that is already present leaves the set unchanged.
     */
    internal val pipelineHandoffParentIds = mutableSetOf<String>()
    internal val midiPipelineParentIds = mutableSetOf<String>()

    /**
     * Stays null until an attempt is stored.
     */
    internal var pendingPaymentAttempt: PaymentAttempt? = null

    internal val trackedTerminalJobIds = mutableSetOf<String>()

    /**
     * Built once at construction: the default HomeTaskSelection's tracks become placeholder
     * processing items, and the Mine section starts from a fallback built from the three
     * availability checks. This gives the screen content before anything is loaded.
     */
    internal val _uiState =
        MutableStateFlow(
            HomeUiState(
                flavor = flavor,
                apiBaseUrl = apiBaseUrl,
                cookieStorageLabel = cookieStorageLabel,
                cookieStorageWarning = cookieStorageWarning,
                saveDestinationNote = artifactRepository.saveDestinationNote,
                processingItems =
                    HomeTaskCatalog.config(HomeTaskSelection()).tracks.mapIndexed {
                            // The index prefix keeps ids unique even when two tracks share a
                            // label; index 0 with label X gives "0-X". Each item starts at
                            // progress 2 with a waiting-for-upload status.
                            index,
                            trackLabel,
                        ->
                        ProcessingItemUi(
                            id = "$index-$trackLabel",
                            label = trackLabel,
                            progress = 2,
                            statusText = "等待上传",
                        )
                    },
                mine =
                    MinePresentation.fallback(
                        loginAvailability = wechatLoginRepository.availability(),
                        paymentAvailability = paymentRepository.availability(),
                        miniProgramPurchaseAvailability = miniProgramPurchaseRepository.availability(),
                    ),
            ),
        )

    /**
     * The same flow object typed as a read-only StateFlow, so callers using this property cannot
     * emit into it.
     */
    internal val uiState: StateFlow<HomeUiState> =
        _uiState
}
