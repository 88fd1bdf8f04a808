/*
 * Drives HomeViewModel only through HomeAction values against the in-process test backend. Each
 * test waits with await until the UI state matches a predicate, then asserts. The helpers build a
 * view model that is Ready (type chosen and a local WAV imported) or Done (that upload finished).
 * The saved current job id lives in a DataStore shared by all tests in the process, so setUp
 * clears it. Server gates hold backend answers so that a new import can race a pending request.
 */
package com.zenlelix.mobile.ui.home

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.zenlelix.mobile.TestBackend
import com.zenlelix.mobile.TestBackend.await
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.data.upload.FileImportSource
import com.zenlelix.mobile.ui.workspace.HomeViewStatus
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // This comes first, so the container's upload work lands in the test WorkManager.
        TestBackend.useTestWorkManager()
        // The DataStore outlives a test in this process; start each one without a saved job.
        runBlocking { TestBackend.container().currentJobStore.clearCurrentJobId() }
    }

    @After
    fun tearDown() = TestBackend.drainMainLooper()

    /**
     * This reads the store's value at this moment. Tests wrap it in await, whose predicate ignores
     * the state, because the view model saves the id asynchronously.
     */
    private fun savedJobId(): String? = runBlocking { TestBackend.container().currentJobStore.currentJobId.first() }

    /**
     * Every call rewrites the same filesDir/demo.wav, 3 seconds long by default. A second import
     * in one test therefore reads a fresh file at the same path.
     */
    private fun localWav(seconds: Int = 3): Uri =
        Uri.fromFile(File(context.filesDir, "demo.wav").also { TestBackend.writeWav(it, seconds) })

    private fun readyViewModel(type: HomeTaskType = HomeTaskType.Stems): HomeViewModel {
        val vm = TestBackend.viewModel()
        // The type is chosen before the import so that the file lands in an already-configured
        // workspace.
        vm.onAction(HomeAction.Workspace.SelectType(type))
        vm.onAction(HomeAction.Workspace.ImportFile(localWav(), FileImportSource.LocalFile))
        vm.await { it.viewStatus == HomeViewStatus.Ready }
        return vm
    }

    private fun finishedViewModel(): HomeViewModel = readyViewModel().also { vm ->
        vm.onAction(HomeAction.Workspace.StartUpload)
        // Done requires several polls, because the test backend moves a job queued, running,
        // succeeded on successive fetches.
        vm.await { it.viewStatus == HomeViewStatus.Done }
    }

    @Test
    fun choosingATypeAndImportingALocalFileMakesItReady() {
        val state = readyViewModel().uiState.value
        assertEquals(HomeTaskType.Stems, state.selectedType)
        assertEquals("demo.wav", state.selectedFile!!.displayName)
        assertNull(state.errorMessage)
    }

    @Test
    fun startingUploadsPollsAndShowsTheResults() {
        val vm = readyViewModel()
        vm.onAction(HomeAction.Workspace.StartUpload)
        val done = vm.await { it.viewStatus == HomeViewStatus.Done }
        val job = done.currentJob!!
        // The default Stems type produces the four-stem profile, which is why four artifacts are
        // expected below.
        assertEquals("multi_instrument", job.request.profileId)
        assertEquals(4, done.resultArtifacts.size)
        // The job id is saved after Done is shown, so the check waits for it rather than reading
        // it once.
        vm.await { savedJobId() == job.id }
    }

    @Test
    fun aResultThatPlayedToTheEndPlaysAgainFromTheStart() {
        val vm = finishedViewModel()
        val artifact = vm.uiState.value.resultArtifacts[0]
        vm.onAction(HomeAction.Workspace.ToggleArtifactPlayback(artifact))
        // durationMs > 0 rules out the empty initial state, where position and duration are both
        // 0. Position equal to duration, with nothing playing or buffering, means the clip ended.
        vm.await { it.playbackState.run { activeArtifactId == artifact.id && !isPlaying && !isBuffering && durationMs > 0 && positionMs == durationMs } }
        vm.onAction(HomeAction.Workspace.ToggleArtifactPlayback(artifact))
        // Read before the player's thread answers: a short clip would play through at once.
        assertEquals(0L, TestBackend.container().artifactPlaybackController.state.value.positionMs)
    }

    @Test
    fun aQueuedJobCanBeCancelled() {
        val vm = readyViewModel()
        vm.onAction(HomeAction.Workspace.StartUpload)
        // Queued is observable because the backend's first answer for a new job is always queued.
        // Cancel is only accepted in that state, and a 409 comes back otherwise.
        vm.await { it.viewStatus == HomeViewStatus.Queued }
        vm.onAction(HomeAction.Workspace.CancelJob)
        val state = vm.await { it.currentJob?.status == "canceled" }
        assertEquals(HomeViewStatus.Error, state.viewStatus)
        // A cancelled job is shown as Error with this message, and the action flag must be cleared
        // afterwards.
        assertEquals("任务已取消。", state.errorMessage)
        assertFalse(state.jobActionInProgress)
    }

    /**
     * With the backend's answer held at [gate], another file is imported; then the answer
     * arrives, and the stopped poll or MIDI pipeline writes nothing over the new file.
     */
    private fun importWhileHeld(vm: HomeViewModel, gate: CountDownLatch) {
        // Stepping the backend 25 times lets the view model's pending request reach the server and
        // block on the gate before the second file is imported.
        repeat(25) { TestBackend.step() }
        vm.onAction(HomeAction.Workspace.ImportFile(localWav(), FileImportSource.LocalFile))
        vm.await { it.viewStatus == HomeViewStatus.Ready }
        // Releasing the gate delivers the old answer only after the new file is Ready. The 20
        // steps with 10 ms sleeps give that answer time to be handled before the state is read.
        gate.countDown()
        repeat(20) { TestBackend.step(); Thread.sleep(10) }
        val state = vm.uiState.value
        assertEquals(HomeViewStatus.Ready, state.viewStatus)
        assertNull(state.errorMessage)
        assertTrue(state.midiPipelineItems.isEmpty())
    }

    @Test
    fun anImportWhileAStatusReadIsPendingShowsNoError() {
        val vm = readyViewModel()
        vm.onAction(HomeAction.Workspace.StartUpload)
        vm.await { it.viewStatus == HomeViewStatus.Queued }
        // statusGate holds the job status read that the queued job's poll is waiting on.
        importWhileHeld(vm, CountDownLatch(1).also { TestBackend.server.statusGate = it })
    }

    @Test
    fun anImportWhileTheMidiPipelineListsOrPollsLeavesOnlyTheNewFile() {
        val listing = readyViewModel(HomeTaskType.Midi)
        // The gate is set before the upload, so the pipeline's list request, which follows the
        // parent job's success, is the one held.
        val listGate = CountDownLatch(1).also { TestBackend.server.listGate = it }
        listing.onAction(HomeAction.Workspace.StartUpload)
        listing.await { it.currentJob?.status == "succeeded" }
        importWhileHeld(listing, listGate)

        val polling = readyViewModel(HomeTaskType.Midi)
        polling.onAction(HomeAction.Workspace.StartUpload)
        // A child job id means the pipeline has moved on to polling child jobs, so the new
        // statusGate now catches one of those polls.
        polling.await { state -> state.midiPipelineItems.any { it.childJobId != null } }
        importWhileHeld(polling, CountDownLatch(1).also { TestBackend.server.statusGate = it })
    }

    @Test
    fun reprocessRunsTheFinishedJobAgainAsANewJob() {
        val vm = finishedViewModel()
        val first = vm.uiState.value.currentJob!!.id
        vm.onAction(HomeAction.Workspace.ReprocessJob)
        // Reprocess creates a job with a new id on the backend, so waiting for a different id
        // separates the new result from the old one.
        val state = vm.await { it.viewStatus == HomeViewStatus.Done && it.currentJob!!.id != first }
        assertEquals(4, state.resultArtifacts.size)
    }

    @Test
    fun aReprocessTheServerRefusesKeepsTheResultsAndSaysWhy() {
        val vm = finishedViewModel()
        val done = vm.uiState.value
        // Deleting the stored input makes the backend refuse reprocessing with 409
        // source_unavailable. The view model must keep the Done state and the old artifacts.
        TestBackend.server.discardInput(done.currentJob!!.id)
        vm.onAction(HomeAction.Workspace.ReprocessJob)
        val state = vm.await { !it.jobActionInProgress && it.errorMessage != null }
        assertEquals(HomeViewStatus.Done, state.viewStatus)
        assertEquals(done.resultArtifacts, state.resultArtifacts)
        assertEquals("原始文件暂时无法用于重新处理。你可以重新上传文件，再发起一次处理。", state.errorMessage)
    }

    @Test
    fun resetEmptiesTheWorkspaceAndForgetsTheJob() {
        val vm = finishedViewModel()
        // This is captured before Reset, because Reset clears selectedFile and, as checked below,
        // deletes this file.
        val cacheFile = vm.uiState.value.selectedFile!!.importedFile.cacheFile
        vm.onAction(HomeAction.Workspace.Reset)
        val state = vm.await { it.viewStatus == HomeViewStatus.Idle }
        assertNull(state.selectedFile)
        assertNull(state.currentJob)
        assertTrue(state.resultArtifacts.isEmpty())
        assertFalse(cacheFile.exists())
        vm.await { savedJobId() == null }
    }

    @Test
    fun theSavedJobIsRestoredAtStart() = runBlocking {
        val container = TestBackend.container()
        // The job is created through the repository, not the view model. Only saving its id makes
        // the next view model restore it and poll it to Done.
        val job = container.uploadRepository.submit(TestBackend.importedWav(), HomeTaskType.Denoise) {}
        container.currentJobStore.setCurrentJobId(job.id)
        val state = TestBackend.viewModel().await { it.viewStatus == HomeViewStatus.Done }
        assertEquals(job.id, state.currentJob!!.id)
        assertEquals(HomeTaskType.Denoise, state.selectedType)
    }

    @Test
    fun taskHistoryListsTheJobsAndFiltersThemByType() = runBlocking {
        val container = TestBackend.container()
        // Both jobs belong to the same session owner, so history lists exactly two.
        container.uploadRepository.submit(TestBackend.importedWav(), HomeTaskType.Vocal) {}
        val denoise = container.uploadRepository.submit(TestBackend.importedWav(), HomeTaskType.Denoise) {}
        val vm = TestBackend.viewModel()
        vm.onAction(HomeAction.Shell.SelectTab(HomeTab.Tasks))
        // History is only loaded once the Tasks tab is selected.
        vm.await { it.historyJobs.size == 2 }
        vm.onAction(HomeAction.Tasks.SelectTypeFilter(HistoryTypeFilter.Cleanup))
        val state = vm.uiState.value
        // Filtering is applied by HistoryPresentation, not kept in the state, so the test applies
        // it to the state's filter fields. The Cleanup filter leaves only the Denoise job.
        val visible = HistoryPresentation.filteredItems(
            state.historyJobs, state.historySearchQuery, state.historyStatusFilter, state.historyTypeFilter,
        )
        assertEquals(listOf(denoise.id), visible.map { it.id })
        vm.onAction(HomeAction.Tasks.ClearFilters)
        assertEquals(HistoryTypeFilter.All, vm.uiState.value.historyTypeFilter)
    }

    @Test
    fun mineShowsTheGuestQuotaAndLogoutReturnsToAGuest() {
        val vm = TestBackend.viewModel()
        val guest = vm.await { !it.mine.isLoading && it.mine.ledgerItems.isNotEmpty() }.mine
        assertFalse(guest.isAuthenticated)
        assertEquals("游客", guest.accountBadge)
        // The remaining count equals the full daily limit, which means this guest has no charged
        // job today.
        assertEquals(TestBackend.server.guestDailyJobLimit, guest.remainingValue)
        assertEquals("次", guest.remainingUnit)
        vm.onAction(HomeAction.Mine.Logout)
        // The notice text is the only sign that logout finished.
        val state = vm.await { it.noticeMessage == "已退出" }
        assertFalse(state.mine.isLogoutInProgress)
        assertFalse(state.mine.isAuthenticated)
    }

    @Test
    fun aFileLongerThanTenMinutesIsNotReady() {
        val uri = localWav()
        // The shadow reports 601000 ms (601 s, one second over 600 s) for this uri, while the file
        // itself lasts 3 s. The limit check therefore goes by the retriever's metadata.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "601000",
        )
        val vm = TestBackend.viewModel()
        vm.onAction(HomeAction.Workspace.ImportFile(uri, FileImportSource.LocalFile))
        // The over-long file stays selected, but the status falls back to Idle with an error.
        val state = vm.await { it.viewStatus == HomeViewStatus.Idle && it.selectedFile != null }
        assertEquals("音频时长不能超过 10 分钟，请裁剪后再上传。", state.errorMessage)
        vm.onAction(HomeAction.Workspace.StartUpload)
        // This is read at once, without await, so even a brief move to Uploading would be caught.
        assertNotEquals(HomeViewStatus.Uploading, vm.uiState.value.viewStatus)
    }
}
