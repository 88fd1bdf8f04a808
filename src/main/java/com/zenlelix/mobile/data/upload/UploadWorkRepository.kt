/*
 * Schedules the upload of an imported file as unique WorkManager work and reports its progress as
 * a flow of UploadWorkState. enqueue hashes the cached file and combines the hash with the
 * selection into a unique work name. It then builds a request that needs a network connection and
 * returns a handle whose states come from observe. observe picks one WorkInfo from each emitted
 * list, maps it to a state and drops consecutive repeats.
 */
package com.zenlelix.mobile.data.upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenlelix.mobile.data.home.HomeTaskSelection
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged

class UploadWorkRepository(context: Context) {
    private val workManager = WorkManager.getInstance(context.applicationContext)

    /**
     * The same file content with the same selection gives the same name, so a repeat call while
     * the first work is unfinished observes that work instead of starting another.
     */
    suspend fun enqueue(file: ImportedFile, selection: HomeTaskSelection): UploadWorkHandle {
        val contentHash = UploadWorkContract.contentHash(file.cacheFile)
        val uniqueWorkName = UploadWorkContract.uniqueWorkName(contentHash, selection)
        // Retries back off exponentially from 30 seconds.
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS,
            )
            .setInputData(
                UploadWorkContract.inputData(
                    file = file,
                    selection = selection,
                ),
            )
            .addTag(UPLOAD_WORK_TAG)
            .build()

        // KEEP leaves an unfinished work of this name in place and drops this request; the request
        // is enqueued only when no unfinished work of this name exists.
        workManager.enqueueUniqueWork(
            uniqueWorkName,
            ExistingWorkPolicy.KEEP,
            request,
        )

        // The states flow uses the same name, so it follows whichever work KEEP left in place.
        return UploadWorkHandle(
            uniqueName = uniqueWorkName,
            states = observe(uniqueWorkName),
        )
    }

    /**
     * Each list goes through LatestWorkInfoFlow and then UploadStateFlow; distinctUntilChanged
     * suppresses equal updates in a row, such as repeated Running(10).
     */
    fun observe(uniqueName: String): Flow<UploadWorkState> {
        return UploadStateFlow(
            upstream = LatestWorkInfoFlow(
                upstream = workManager.getWorkInfosForUniqueWorkFlow(uniqueName),
            ),
            repository = this,
        ).distinctUntilChanged()
    }

    private fun WorkInfo.toUploadWorkState(): UploadWorkState {
        return when (state) {
            // BLOCKED is reported the same as ENQUEUED.
            WorkInfo.State.ENQUEUED,
            WorkInfo.State.BLOCKED,
            -> UploadWorkState.Enqueued
            WorkInfo.State.RUNNING -> UploadWorkState.Running(
                progress = progress.getInt(UploadWorkContract.KEY_PROGRESS, 2).coerceIn(2, 35),
            )
            WorkInfo.State.SUCCEEDED -> {
                // A success without a non-blank job id is reported as Failed with a fixed message.
                outputData.getString(UploadWorkContract.KEY_JOB_ID)?.takeIf { it.isNotBlank() }?.let { jobId ->
                    UploadWorkState.Succeeded(jobId)
                } ?: UploadWorkState.Failed("任务已提交，但没有返回任务编号，请稍后刷新。")
            }
            WorkInfo.State.FAILED -> UploadWorkState.Failed(
                outputData.getString(UploadWorkContract.KEY_ERROR_MESSAGE) ?: "提交失败，请稍后重试。",
            )
            WorkInfo.State.CANCELLED -> UploadWorkState.Cancelled
        }
    }

    private class LatestWorkInfoFlow(
        private val upstream: Flow<List<WorkInfo>>,
    ) : Flow<WorkInfo> {
        override suspend fun collect(collector: FlowCollector<WorkInfo>) {
            upstream.collect(LatestWorkInfoCollector(collector))
        }
    }

    private class LatestWorkInfoCollector(
        private val collector: FlowCollector<WorkInfo>,
    ) : FlowCollector<List<WorkInfo>> {
        // Prefers the first unfinished work, otherwise falls back to the first entry.
        override suspend fun emit(value: List<WorkInfo>) {
            // An empty list emits nothing, so the flow stays silent until work with this name
            // exists.
            value.firstOrNull { workInfo -> !workInfo.state.isFinished }
                ?.let { workInfo -> collector.emit(workInfo) }
                ?: value.firstOrNull()?.let { workInfo -> collector.emit(workInfo) }
        }
    }

    private class UploadStateFlow(
        private val upstream: Flow<WorkInfo>,
        private val repository: UploadWorkRepository,
    ) : Flow<UploadWorkState> {
        override suspend fun collect(collector: FlowCollector<UploadWorkState>) {
            upstream.collect(UploadStateCollector(collector, repository))
        }
    }

    private class UploadStateCollector(
        private val collector: FlowCollector<UploadWorkState>,
        private val repository: UploadWorkRepository,
    ) : FlowCollector<WorkInfo> {
        override suspend fun emit(value: WorkInfo) {
            // Runs inside the repository because toUploadWorkState is its private member
            // extension.
            collector.emit(repository.run { value.toUploadWorkState() })
        }
    }

    private companion object {
        const val UPLOAD_WORK_TAG = "zenlelix-upload"
    }
}
