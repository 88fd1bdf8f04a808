/*
 * Runs the upload worker end to end under Robolectric. A file and a task selection go through the
 * container's upload repository, and the test WorkManager is told the work's constraints are met.
 * The test then waits for a Succeeded or Failed state and checks either the job the backend
 * recorded or the failure the worker reported.
 */
package com.zenlelix.mobile.data.upload

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenlelix.mobile.TestBackend
import com.zenlelix.mobile.data.catalog.FeatureId
import com.zenlelix.mobile.data.catalog.MidiSourceMode
import com.zenlelix.mobile.data.catalog.MidiStem
import com.zenlelix.mobile.data.home.HomeTaskSelection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Without test initialisation, getTestDriver in runUpload returns null and the !! there
        // throws, so this must run before any test enqueues work.
        TestBackend.useTestWorkManager()
    }

    private fun runUpload(
        file: ImportedFile,
        selection: HomeTaskSelection,
        beforeRun: () -> Unit = {},
    ): UploadWorkState = runBlocking {
        val container = TestBackend.container()
        // The app asks for its account status at start, which gives it the identity the worker reuses.
        container.authRepository.loadStatus()
        val handle = container.uploadWorkRepository.enqueue(file, selection)
        // This is the only window in which a test can change the world before the worker starts.
        // The gone-file test deletes the cached copy here.
        beforeRun()
        // single() also asserts that the unique work name maps to exactly one WorkInfo.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(handle.uniqueName).get().single()
        // Without this the work stays enqueued, no terminal state ever arrives, and withTimeout
        // fails after 20 000 ms.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        // This waits on the first terminal state only, so any running or retrying states before it
        // are skipped.
        withTimeout(20_000) { handle.states.first { it is UploadWorkState.Succeeded || it is UploadWorkState.Failed } }
    }

    @Test
    fun workerPostsTheFileWithItsFormAndReportsTheJobId() = runBlocking {
        val file = TestBackend.importedWav(name = "合唱 demo.wav")
        val selection = HomeTaskSelection(
            FeatureId.Midi,
            midiSourceMode = MidiSourceMode.CompleteSong,
            midiStems = listOf(MidiStem.Bass, MidiStem.Vocals),
        )
        val state = runUpload(file, selection) as UploadWorkState.Succeeded
        val job = TestBackend.container().connectivityRepository.getJob(state.jobId)
        assertEquals("合唱 demo.wav", job.inputFilename)
        assertEquals(file.sizeBytes, job.inputSizeBytes)
        // Bass plus Vocals on a complete song selects the six-stem profile. The stems come back as
        // vocals then bass, not in the order they were given.
        assertEquals("multi_instrument_6stem", job.request.profileId)
        assertEquals("midi_pipeline", job.request.purpose)
        assertEquals(listOf("vocals", "bass"), job.request.midiTargetStems)
    }

    @Test
    fun aFileThatIsGoneFailsWithoutRetrying() {
        val file = TestBackend.importedWav()
        val state = runUpload(file, HomeTaskSelection(FeatureId.Vocal)) { file.cacheFile.delete() }
        // The whole Failed value is compared, message included. Reaching Failed within the timeout
        // shows the worker did not keep retrying.
        assertEquals(UploadWorkState.Failed("上传文件已不可用，请重新选择文件。"), state)
    }
}
