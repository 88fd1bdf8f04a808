/*
 * Builds the text for the home screen's source-file card. It prefers the current job's own
 * filename, size and duration over the locally selected file. If the job has no usable filename,
 * it falls back to the selected file's prepared name and meta text. Size and duration come from
 * the job first and from the imported file second. Each formatter returns null for unusable input,
 * so listOfNotNull drops that part and joinToString never shows an empty slot.
 */
package com.zenlelix.mobile.ui.home

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.MediaInputPolicy
import com.zenlelix.mobile.ui.workspace.SelectedFileUi
import java.util.Locale
import kotlin.math.roundToLong

object HomeSourceFilePresentation {

  fun from(
      selectedFile: SelectedFileUi?,
      currentJob: JobDto?,
      taskLabel: String,
  ): HomeSourceFileUi? {
    // A blank filename counts as absent, so such a job falls through to the selected-file branch
    // below.
    val jobFilename = currentJob?.inputFilename?.takeIf { it.isNotBlank() }
    if (currentJob != null && jobFilename != null) {
      return HomeSourceFileUi(
          displayName = MediaInputPolicy.compactFilenameForDisplay(jobFilename, maxChars = 24),
          metaText =
              listOfNotNull(
                      compactFileSize(currentJob.inputSizeBytes ?: selectedFile?.importedFile?.sizeBytes),
                      compactDuration(currentJob.inputDurationSeconds ?: selectedFile?.importedFile?.durationSeconds),
                      taskLabel.takeIf { it.isNotBlank() },
                  )
                  .joinToString(" · "),
      )
    }

    return selectedFile?.let {
      HomeSourceFileUi(
          displayName = it.displayName,
          metaText = it.metaText,
      )
    }
  }

  private fun compactFileSize(bytes: Long?): String? {
    if (bytes == null || bytes <= 0L) return null
    return if (bytes < 1024L * 1024L) {
      // Below 1 MiB the size shows in KB with one decimal, so 1536 bytes gives "1.5 KB". Locale.US
      // keeps the dot as the decimal separator whatever the device locale.
      String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    } else {
      String.format(Locale.US, "%.2f MB", bytes / 1024.0 / 1024.0)
    }
  }

  private fun compactDuration(seconds: Double?): String? {
    if (seconds == null || !seconds.isFinite() || seconds < 0.0) return null
    // The value is rounded before it is split, so 125.6 seconds becomes 126 and shows as "02:06".
    // Minutes are not capped at an hour, so 3725 seconds shows as "62:05".
    val totalSeconds = seconds.roundToLong()
    val minutes = totalSeconds / 60
    val remainderSeconds = totalSeconds % 60
    return String.format(Locale.US, "%02d:%02d", minutes, remainderSeconds)
  }
}
