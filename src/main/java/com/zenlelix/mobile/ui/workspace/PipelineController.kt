/*
 * Tracks the home workspace's current job: it polls the job's status, writes each update into the
 * shared UI state, and starts follow-up work when a parent job needs it. handleJobUpdate is the
 * hub: the poll loop calls it, and it decides whether polling stops and whether a pipeline handoff
 * or a MIDI handoff begins. A pipeline handoff reuses or submits one child job and then polls that
 * child. A MIDI handoff submits a job per stem and polls all of them in one loop. The shared state
 * is _uiState, the pollJob and midiPipelineJob handles, and id sets that keep a handoff or a
 * result event from firing twice for the same id.
 */
package com.zenlelix.mobile.ui.workspace

import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.catalog.ProductJobPolicy
import com.zenlelix.mobile.data.home.HomeTaskCatalog
import com.zenlelix.mobile.data.home.HomeTaskSelection
import com.zenlelix.mobile.data.repo.PipelineHandoffPlan
import com.zenlelix.mobile.data.repo.PipelineHandoffPlanner
import com.zenlelix.mobile.ui.home.HomeJobPresentation
import com.zenlelix.mobile.ui.home.HomeRuntime
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.MidiPipelineItemUi
import com.zenlelix.mobile.ui.home.MidiPipelinePresentation
import com.zenlelix.mobile.ui.home.POLL_INTERVAL_MS
import com.zenlelix.mobile.ui.home.refreshConnectivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Cancels any earlier loop first, so pollJob refers to only one poll at a time. The first fetch
 * waits one interval instead of running at once.
 */
internal fun HomeRuntime.startPolling(jobId: String) {
  stopPolling()
  pollJob = viewModelScope.launch {
    while (true) {
      delay(POLL_INTERVAL_MS)
      // A failed fetch shows the error and keeps polling. The loop ends only when handleJobUpdate
      // reports that polling should stop, or when it is cancelled.
      val dto = runCatching { connectivityRepository.getJob(jobId) }
        .getOrElse { error ->
          if (error is CancellationException) throw error
          _uiState.update { it.copy(errorMessage = error.message ?: "任务状态刷新失败，请稍后重试。") }
          null
        } ?: continue
      persistCurrentJobId(dto.id)
      val done = handleJobUpdate(dto)
      if (done) {
        refreshConnectivity()
        break
      }
    }
    // This is reached only when the loop ends by itself. A cancelled run does not get here, and
    // stopPolling clears the field in that case.
    pollJob = null
  }
}

internal fun HomeRuntime.stopPolling() {
  pollJob?.cancel()
  pollJob = null
}

internal fun HomeRuntime.stopUploadObservation() {
  uploadObservationJob?.cancel()
  uploadObservationJob = null
}

/**
 * With clearState false, the handled parent ids and the shown items are kept, which lets a new
 * MIDI run replace the coroutine without blanking the screen. With true, the ids are also cleared,
 * so the same parent can be handed off again.
 */
internal fun HomeRuntime.stopMidiPipeline(clearState: Boolean) {
  midiPipelineJob?.cancel()
  midiPipelineJob = null
  if (clearState) {
    midiPipelineParentIds.clear()
    _uiState.update { it.copy(midiPipelineItems = emptyList()) }
  }
}

internal fun HomeRuntime.startMidiPipelineHandoff(parent: JobDto) {
  // Set.add returns false for a parent that was already handed off, so repeat updates for that
  // parent start nothing.
  if (!midiPipelineParentIds.add(parent.id)) {
    return
  }
  stopMidiPipeline(clearState = false)
  midiPipelineJob = viewModelScope.launch {
    // If listing fails, the items are built from the parent alone, as if no children existed yet.
    // A stop while listing ends the run instead.
    val jobs = runCatching { connectivityRepository.listJobs(50) }
      .getOrElse { error -> if (error is CancellationException) throw error else emptyList() }
    // Items that come back here with a childJobId are skipped by the submit step below, and the
    // loop only polls them.
    var items = MidiPipelinePresentation.initialItems(parent, jobs)
    applyMidiPipelineState(parent, items)

    // One MIDI job is submitted per unfinished item that has a source artifact and no child yet.
    // The submits run one after another, and the state is pushed after each one, so rows update
    // one by one.
    items
      .filter { it.sourceArtifactName != null && it.childJobId == null && !it.isTerminal }
      .forEach { item ->
        val sourceArtifactName = item.sourceArtifactName ?: return@forEach
        val nextItem = runCatching {
          connectivityRepository.createMidiJob(
            jobId = parent.id,
            artifactName = sourceArtifactName,
            stem = item.stem.value,
          )
        }.fold(
          onSuccess = { child -> MidiPipelinePresentation.itemFromJob(item, child) },
          onFailure = { error ->
            if (error is CancellationException) throw error
            MidiPipelinePresentation.itemAfterSubmitFailure(item, error.message ?: "MIDI 生成失败，请稍后重试。")
          },
        )
        // Items are matched by id, so the list keeps its order and size.
        items = replaceMidiPipelineItem(items, nextItem)
        applyMidiPipelineState(parent, items)
      }

    // Whether a failed poll finishes an item is decided by itemAfterPollFailure. An item it leaves
    // non-terminal keeps the loop polling it.
    while (items.any { it.childJobId != null && !it.isTerminal }) {
      delay(POLL_INTERVAL_MS)
      items
        .filter { it.childJobId != null && !it.isTerminal }
        .forEach { item ->
          val childJobId = item.childJobId ?: return@forEach
          val nextItem = runCatching { connectivityRepository.getJob(childJobId) }
            .fold(
              onSuccess = { child -> MidiPipelinePresentation.itemFromJob(item, child) },
              onFailure = { error ->
                if (error is CancellationException) throw error
                MidiPipelinePresentation.itemAfterPollFailure(item)
              },
            )
          items = replaceMidiPipelineItem(items, nextItem)
        }
      // Unlike the submit step, state is pushed once per round, after every pending child has been
      // fetched.
      applyMidiPipelineState(parent, items)
    }
    refreshConnectivity()
    midiPipelineJob = null
  }
}

/**
 * Aggregates all items into the same fields that handleJobUpdate sets, and keeps the parent as
 * currentJob. The "midi:" key is kept apart from the plain job id, so a parent can report its own
 * result and its MIDI result once each.
 */
internal fun HomeRuntime.applyMidiPipelineState(parent: JobDto, items: List<MidiPipelineItemUi>) {
  val aggregate = MidiPipelinePresentation.aggregate(items)
  if ((aggregate.viewStatus == HomeViewStatus.Done || aggregate.viewStatus == HomeViewStatus.Error) &&
    trackedTerminalJobIds.add("midi:${parent.id}")
  ) {
    track(
      "workspace_job_result",
      "feature_label" to _uiState.value.taskConfig.label,
      "job_status" to if (aggregate.viewStatus == HomeViewStatus.Done) "succeeded" else "failed",
      "result" to if (aggregate.viewStatus == HomeViewStatus.Done) "success" else "failure",
    )
  }
  // A focus request replaces the pending one only when this transition produces one. Otherwise the
  // earlier request survives.
  _uiState.update { current ->
    val focusRequest = focusRequestForTransition(current.viewStatus, aggregate.viewStatus)
    current.copy(
      viewStatus = aggregate.viewStatus,
      uploadProgress = aggregate.overallProgress,
      processingItems = aggregate.processingItems,
      currentJob = parent,
      resultArtifacts = aggregate.resultArtifacts,
      midiPipelineItems = items,
      pendingFocusRequest = focusRequest ?: current.pendingFocusRequest,
      jobActionInProgress = false,
      jobActionLabel = null,
      errorMessage = aggregate.errorMessage,
      noticeMessage = null,
    )
  }
}

/**
 * A nextItem whose id matches no item leaves the contents unchanged.
 */
internal fun HomeRuntime.replaceMidiPipelineItem(
  items: List<MidiPipelineItemUi>,
  nextItem: MidiPipelineItemUi,
): List<MidiPipelineItemUi> =
  items.map { item ->
    if (item.id == nextItem.id) nextItem else item
  }

/**
 * Returns true when the caller should stop polling, either because the job is terminal or because
 * a handoff takes over. State is written by compare-and-set: read, build next, and retry if
 * another writer changed _uiState in between. Handoffs and analytics run only after the write
 * succeeds, so a retry never repeats them.
 */
internal fun HomeRuntime.handleJobUpdate(
  job: JobDto,
  minimumProgress: Int? = null,
  allowMidiPipelineHandoff: Boolean = true,
): Boolean {
  persistCurrentJobId(job.id)
  while (true) {
    val current = _uiState.value
    // minimumProgress only sets a floor. For example, shown progress 30 with a minimum of 52
    // becomes 52, while 60 stays 60.
    val baseProgress = if (minimumProgress == null) {
      current.uploadProgress
    } else {
      current.uploadProgress.coerceAtLeast(minimumProgress)
    }
    val pollingState = HomeJobPresentation.toPollingState(
      job = job,
      selection = current.selection,
      currentProgress = baseProgress,
      allowMidiPipelineHandoff = allowMidiPipelineHandoff,
    )
    val focusRequest = focusRequestForTransition(current.viewStatus, pollingState.viewStatus)
    // Existing MIDI items are kept only when this update asks for a MIDI handoff. Any other update
    // clears them.
    val next = current.copy(
      viewStatus = pollingState.viewStatus,
      uploadProgress = pollingState.uploadProgress,
      processingItems = pollingState.processingItems,
      currentJob = job,
      resultArtifacts = pollingState.resultArtifacts,
      midiPipelineItems = if (pollingState.needsMidiPipelineHandoff) current.midiPipelineItems else emptyList(),
      pendingFocusRequest = focusRequest ?: current.pendingFocusRequest,
      jobActionInProgress = false,
      jobActionLabel = null,
      errorMessage = pollingState.errorMessage,
      noticeMessage = null,
    )
    if (_uiState.compareAndSet(current, next)) {
      val shouldStartPipeline = pollingState.needsPipelineHandoff
      val shouldStartMidiPipeline = pollingState.needsMidiPipelineHandoff
      val terminal = pollingState.isTerminal
      // The label comes from the snapshot that was actually written.
      val featureLabel = current.taskConfig.label
      val shouldStopPolling = pollingState.isTerminal || shouldStartPipeline || shouldStartMidiPipeline
      if (shouldStartPipeline) {
        startPipelineHandoff(job)
      }
      if (shouldStartMidiPipeline) {
        startMidiPipelineHandoff(job)
      }
      // The result event is sent once per job id, even if terminal updates repeat.
      if (terminal && trackedTerminalJobIds.add(job.id)) {
        track(
          "workspace_job_result",
          "feature_label" to featureLabel,
          "job_status" to job.status.analyticsJobStatus(),
          "result" to job.status.analyticsResult(),
        )
      }
      return shouldStopPolling
    }
  }
}

/**
 * Runs at most once per parent id, because nothing here removes ids from the set. It first looks
 * for an existing child among the 50 most recent jobs. A listing failure yields null and falls
 * through to planning a new submit.
 */
internal fun HomeRuntime.startPipelineHandoff(parent: JobDto) {
  if (!pipelineHandoffParentIds.add(parent.id)) {
    return
  }
  viewModelScope.launch {
    val existingChild = runCatching {
      val jobs = connectivityRepository.listJobs(limit = 50)
      PipelineHandoffPlanner.findExistingChild(parent, jobs)
    }.getOrNull()
    if (existingChild != null) {
      applyPipelineChild(existingChild)
      return@launch
    }

    val plan = PipelineHandoffPlanner.plan(parent)
    // CannotContinue carries its own message. Any other plan that is not Submit gets the generic
    // text.
    if (plan is PipelineHandoffPlan.CannotContinue) {
      showPipelineHandoffError(plan.message)
      return@launch
    }
    if (plan !is PipelineHandoffPlan.Submit) {
      showPipelineHandoffError("任务状态无法继续，请重新上传后再试。")
      return@launch
    }

    // Running at 50% is shown before the submit call returns.
    _uiState.update { state ->
      state.copy(
        viewStatus = HomeViewStatus.Running,
        uploadProgress = 50,
        processingItems = processingItemsFor(state.selection, progress = 50, statusText = "处理中"),
        errorMessage = null,
      )
    }
    // On failure, the error's message is shown, or a fallback chosen by parent type. The run then
    // ends without polling.
    val child = runCatching { connectivityRepository.createPipelineChild(plan) }
      .getOrElse { error ->
        showPipelineHandoffError(error.message ?: pipelineSubmitFailureMessage(parent))
        return@launch
      }

    applyPipelineChild(child)
    refreshConnectivity()
  }
}

/**
 * Switches the selection to the child's task, so the rows show the child's tracks. A floor of 52
 * keeps progress above the handoff's 50, so 50 becomes 52. Polling starts only if the first update
 * of the child does not already stop it, meaning the child is neither terminal nor starting its
 * own handoff.
 */
internal fun HomeRuntime.applyPipelineChild(child: JobDto) {
  val selection = HomeTaskCatalog.selectionForJob(child)
  _uiState.update { state ->
    val progress = state.uploadProgress.coerceAtLeast(52)
    state.copy(
      selection = selection,
      processingItems = processingItemsFor(selection, progress = progress, statusText = "等待上传"),
      errorMessage = null,
      noticeMessage = null,
    )
  }
  if (!handleJobUpdate(child, minimumProgress = 52)) {
    startPolling(child.id)
  }
}

internal fun HomeRuntime.showPipelineHandoffError(message: String) {
  // Progress is clamped to 50..95. For example, 20 becomes 50, 100 becomes 95, and 70 stays 70.
  _uiState.update { state ->
    val progress = state.uploadProgress.coerceAtLeast(50).coerceAtMost(95)
    state.copy(
      viewStatus = HomeViewStatus.Error,
      uploadProgress = progress,
      processingItems = processingItemsFor(state.selection, progress = progress, statusText = "提交失败"),
      jobActionInProgress = false,
      jobActionLabel = null,
      errorMessage = message,
    )
  }
}

/**
 * The first matching policy check picks the message.
 */
internal fun HomeRuntime.pipelineSubmitFailureMessage(parent: JobDto): String =
  when {
    ProductJobPolicy.isOverlapPipelineParent(parent) -> "重叠人声分离提交失败，请稍后重试。"
    ProductJobPolicy.isHarmonyPipelineParent(parent) -> "和声分离提交失败，请稍后重试。"
    ProductJobPolicy.isChorusGenderPipelineParent(parent) -> "合唱男女声分离提交失败，请稍后重试。"
    else -> "任务提交失败，请稍后重试。"
  }

/**
 * Builds one row per track in the selection's config. Ids of the form index-track stay distinct
 * even when track names repeat.
 */
internal fun HomeRuntime.processingItemsFor(
  selection: HomeTaskSelection,
  progress: Int = 2,
  statusText: String = "等待上传",
): List<ProcessingItemUi> =
  HomeTaskCatalog.config(selection).tracks.mapIndexed { index, track ->
    ProcessingItemUi(
      id = "$index-$track",
      label = track,
      progress = progress,
      statusText = statusText,
    )
  }

/**
 * These floors match the live flow: 52 is what applyPipelineChild uses, and 50 is the running
 * state of a succeeded parent's handoff. Null means no floor. The child check comes first.
 */
internal fun HomeRuntime.restoredMinimumProgress(job: JobDto): Int? =
  when {
    ProductJobPolicy.isPipelineChild(job) -> 52
    ProductJobPolicy.isPipelineParent(job) && job.status == "succeeded" -> 50
    else -> null
  }

/**
 * The write runs in its own coroutine and is not awaited, so it can finish after the caller
 * returns.
 */
internal fun HomeRuntime.persistCurrentJobId(jobId: String) {
  viewModelScope.launch { currentJobStore.setCurrentJobId(jobId) }
}

internal fun HomeRuntime.clearPersistedCurrentJobId() {
  viewModelScope.launch { currentJobStore.clearCurrentJobId() }
}
