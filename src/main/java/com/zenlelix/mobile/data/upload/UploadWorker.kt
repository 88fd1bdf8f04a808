/*
 * Runs one file upload as a coroutine job that WorkManager keeps in the foreground. It reads the
 * imported file and selection from the input data and rejects a missing or empty cache file. It
 * then hands the file to the upload repository and reports progress both as WorkManager progress
 * data and as an ongoing notification. Network errors are retried a bounded number of times, and
 * other errors become failure data that carries a user-facing message.
 */
package com.zenlelix.mobile.data.upload

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.zenlelix.mobile.R
import com.zenlelix.mobile.core.AppContainer
import com.zenlelix.mobile.data.net.ApiException
import java.util.concurrent.CancellationException

class UploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val importedFile = UploadWorkContract.importedFileFrom(inputData)
            ?: return failure("无法读取上传任务，请重新选择文件。")
        val selection = UploadWorkContract.selectionFrom(inputData)
        if (!importedFile.cacheFile.isFile || importedFile.cacheFile.length() <= 0L) {
            return failure("上传文件已不可用，请重新选择文件。")
        }
        // Publishes 2 percent and enters the foreground before any upload work starts, so the
        // notification is visible before the first repository callback arrives.
        setProgress(UploadWorkContract.outputProgress(2))
        setForeground(foregroundInfo(2))

        val container = AppContainer(applicationContext)
        try {
            // Starts at 2 to match the value just published, so a callback that maps to 2 does not
            // republish or rebuild the notification.
            var lastProgressPercent = 2
            val job = container.uploadRepository.submit(importedFile, selection) { rawProgress ->
                val progressPercent = UploadWorkContract.mapRawProgress(rawProgress)
                if (progressPercent != lastProgressPercent) {
                    lastProgressPercent = progressPercent
                    // The callback only pushes an update when the mapped percent changes, which
                    // keeps notification rebuilds to at most one per distinct percent; the
                    // returned futures are not awaited.
                    setProgressAsync(UploadWorkContract.outputProgress(progressPercent))
                    setForegroundAsync(foregroundInfo(progressPercent))
                }
            }
            return Result.success(UploadWorkContract.successData(job.id))
        } catch (error: CancellationException) {
            // Rethrown so that cancellation, including the notification's cancel action, is not
            // turned into a failure result by the generic Exception catch below.
            throw error
        } catch (error: ApiException) {
            // Status 0 means the request never reached the server; retry a limited number of times.
            if (
                error.status == 0 &&
                runAttemptCount < MAX_NETWORK_RETRY_ATTEMPTS
            ) {
                // runAttemptCount starts at 0, so with a limit of 2, runs 0 and 1 retry and run 2
                // falls through to failure, giving three attempts in all.
                return Result.retry()
            }
            // Reached by server-side errors and by status-0 errors once retries are used up,
            // falling back to a generic message when the exception has none.
            return failure(error.message ?: "提交失败，请稍后重试。")
        } catch (error: Exception) {
            return failure(error.message ?: "提交失败，请稍后重试。")
        }
    }

    private fun failure(message: String): Result =
        Result.failure(UploadWorkContract.failureData(message))

    /**
     * Builds a fresh notification for each update; its cancel action is WorkManager's cancel
     * PendingIntent for this worker's id.
     */
    private fun foregroundInfo(progressPercent: Int): ForegroundInfo {
        ensureNotificationChannel()
        val cancelIntent = WorkManager
            .getInstance(applicationContext)
            .createCancelPendingIntent(id)
        val notification = NotificationCompat
            .Builder(applicationContext, UPLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(applicationContext.getString(R.string.upload_notification_title))
            .setContentText(
                applicationContext.getString(
                    R.string.upload_notification_body,
                    progressPercent,
                ),
            )
            .setTicker(applicationContext.getString(R.string.upload_notification_title))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setProgress(100, progressPercent, false)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                applicationContext.getString(R.string.upload_notification_cancel),
                cancelIntent,
            )
            .build()
        // From Android Q the foreground info declares the data-sync service type; older versions
        // use the constructor without a type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                UPLOAD_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(UPLOAD_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Channels exist only from Android O; an existing channel is left untouched, so its name and
     * low importance are set only when it is first created.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(UPLOAD_CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            UPLOAD_CHANNEL_ID,
            applicationContext.getString(R.string.upload_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val UPLOAD_CHANNEL_ID = "zenlelix_uploads"
        const val UPLOAD_NOTIFICATION_ID = 1001
        const val MAX_NETWORK_RETRY_ATTEMPTS = 2
    }
}
