/*
 * Wraps one ExoPlayer that streams artifact audio through the given OkHttp client and publishes
 * what it is doing as a StateFlow of ArtifactPlaybackState. Callers drive it with toggle, pause,
 * seekTo and stop, and each of these changes the player and then republishes state. Player
 * listener events and a 500 ms ticker coroutine also republish, so the position keeps moving while
 * audio plays or buffers. An AudioDeviceCallback keeps a route label current. If the output falls
 * back from an external route to the built-in default while the disconnect notice is armed,
 * playback pauses and a notice is shown. release must come last, because it unregisters the
 * callback, cancels the scope and frees the player.
 */
package com.zenlelix.mobile.data.artifact

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient

/**
 * apiBaseUrl is joined with each spec's url through ArtifactFileContract.absoluteUrl, and
 * httpClient carries the network media requests.
 */
internal class ArtifactPlaybackController(
    context: Context,
    private val apiBaseUrl: String,
    httpClient: OkHttpClient,
) {
    private val applicationContext = context.applicationContext
    private val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Only the ticker runs in this scope; SupervisorJob keeps one failing child from cancelling
     * it, and Main.immediate skips a redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(ArtifactPlaybackState())
    private var tickerJob: Job? = null
    /**
     * Last detected label, kept so updateRouteLabel can compare old against new.
     */
    private var routeLabel: String = ArtifactPlaybackPresentation.DEFAULT_ROUTE_LABEL
    /**
     * Error and notice are held outside the flow so every publishState copies them in; play and
     * stop clear them.
     */
    private var playbackErrorMessage: String? = null
    private var playbackNoticeMessage: String? = null
    /**
     * Armed while playback is seen on an external route, and disarmed by a user pause, by stop,
     * and once a notice fires, so only a route loss the user did not ask for produces the notice.
     */
    private var routeDisconnectNoticeArmed = false
    /**
     * Any added or removed output re-detects the label; the callback is registered on a
     * main-looper Handler.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
            updateRouteLabel()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
            updateRouteLabel()
        }
    }

    val state: StateFlow<ArtifactPlaybackState> = _state

    /**
     * DefaultDataSource hands network URIs to the OkHttp source and serves local schemes itself.
     */
    private val player: ExoPlayer = ExoPlayer.Builder(applicationContext)
        .setMediaSourceFactory(
            ProgressiveMediaSource.Factory(
                DefaultDataSource.Factory(
                    applicationContext,
                    OkHttpDataSource.Factory(httpClient),
                ),
            ),
        )
        .build()

    /**
     * The loaded spec; its id gates toggle, seekTo and whether play reloads, and it is null after
     * stop.
     */
    private var activeSpec: ArtifactPlaybackSpec? = null

    init {
        // Passing true lets ExoPlayer request and react to audio focus itself.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true,
        )
        // This noisy-output pause is separate from the route-disconnect notice below.
        player.setHandleAudioBecomingNoisy(true)
        player.setWakeMode(C.WAKE_MODE_LOCAL)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                publishState()
                updateTicker()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                publishState()
                updateTicker()
            }

            // The player reports nothing useful in this state, so playing and buffering are forced
            // to false. The message comes from the error code name only.
            override fun onPlayerError(error: PlaybackException) {
                playbackErrorMessage = ArtifactPlaybackPresentation.safeErrorMessage(error)
                _state.update {
                    it.copy(
                        isPlaying = false,
                        isBuffering = false,
                        errorMessage = playbackErrorMessage,
                        noticeMessage = playbackNoticeMessage,
                        routeLabel = routeLabel,
                    )
                }
                updateTicker()
            }
        })
        // The label is detected before registering, so the first device callback compares against
        // a real value.
        routeLabel = detectRouteLabel()
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, Handler(Looper.getMainLooper()))
    }

    /**
     * Only the same id that is actively playing pauses. A buffering, paused, ended or failed same
     * id goes to play, which resumes without reloading.
     */
    fun toggle(spec: ArtifactPlaybackSpec) {
        if (activeSpec?.id == spec.id && player.isPlaying) {
            // A user-initiated pause should not later be reported as a route disconnect pause.
            routeDisconnectNoticeArmed = false
            player.pause()
            publishState()
        } else {
            play(spec)
        }
    }

    /**
     * Disarms first, so a route change after a deliberate pause shows no notice.
     */
    fun pause() {
        routeDisconnectNoticeArmed = false
        player.pause()
        publishState()
    }

    /**
     * The ticker is cancelled before the player stops, and the empty state is assigned last,
     * replacing whatever the final publish left.
     */
    fun stop() {
        tickerJob?.cancel()
        tickerJob = null
        player.stop()
        player.clearMediaItems()
        activeSpec = null
        playbackErrorMessage = null
        playbackNoticeMessage = null
        routeDisconnectNoticeArmed = false
        _state.value = ArtifactPlaybackState()
    }

    /**
     * A seek for an artifact that is not loaded is ignored, and a negative position becomes 0.
     */
    fun seekTo(artifactId: String, positionMs: Long) {
        if (activeSpec?.id != artifactId) return
        player.seekTo(positionMs.coerceAtLeast(0L))
        publishState()
    }

    /**
     * The controller cannot be reused afterwards. runCatching keeps a failed unregister from
     * blocking the release of the player.
     */
    fun release() {
        tickerJob?.cancel()
        tickerJob = null
        runCatching { audioManager.unregisterAudioDeviceCallback(audioDeviceCallback) }
        scope.cancel()
        player.release()
        _state.value = ArtifactPlaybackState()
    }

    private fun play(spec: ArtifactPlaybackSpec) {
        playbackErrorMessage = null
        playbackNoticeMessage = null
        // The same id resumes without reloading, from the start once it ended, and prepared again
        // after an error. A changed url under the same id is not reloaded.
        if (activeSpec?.id != spec.id) {
            activeSpec = spec
            routeLabel = detectRouteLabel()
            // Starting on headphones or Bluetooth arms the notice at once.
            routeDisconnectNoticeArmed = ArtifactPlaybackPresentation.isExternalRoute(routeLabel)
            // Shows buffering for the new id before the player reports anything, with position and
            // duration reset to defaults.
            _state.value = ArtifactPlaybackState(
                activeArtifactId = spec.id,
                isPlaying = false,
                isBuffering = true,
                routeLabel = routeLabel,
            )
            val mediaItem = MediaItem.Builder()
                .setUri(ArtifactFileContract.absoluteUrl(apiBaseUrl, spec.url))
                .setMediaId(spec.id)
                .build()
            player.setMediaItem(mediaItem)
            player.prepare()
        } else if (player.playbackState == Player.STATE_ENDED) {
            // Replaying an ended item restarts from 0 before play.
            player.seekTo(0L)
        } else if (player.playbackState == Player.STATE_IDLE) {
            // After an error the player is idle and must be prepared again.
            player.prepare()
        }
        player.play()
        publishState()
        updateTicker()
    }

    /**
     * Snapshots the player into the flow. An unknown or non-positive duration is published as 0.
     */
    private fun publishState() {
        val artifactId = activeSpec?.id
        val durationMs = player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: 0L
        val positionMs = player.currentPosition.coerceAtLeast(0L)
        // Re-arming on every publish means a switch to an external route mid-playback is armed by
        // the next tick.
        if (
            artifactId != null &&
            (player.isPlaying || player.playbackState == Player.STATE_BUFFERING) &&
            ArtifactPlaybackPresentation.isExternalRoute(routeLabel)
        ) {
            routeDisconnectNoticeArmed = true
        }
        _state.update {
            it.copy(
                activeArtifactId = artifactId,
                isPlaying = player.isPlaying,
                isBuffering = player.playbackState == Player.STATE_BUFFERING,
                positionMs = positionMs,
                durationMs = durationMs,
                errorMessage = playbackErrorMessage,
                noticeMessage = playbackNoticeMessage,
                routeLabel = routeLabel,
            )
        }
    }

    /**
     * Stops the ticker once the player neither plays nor buffers, and otherwise starts at most one
     * loop.
     */
    private fun updateTicker() {
        if (!player.isPlaying && player.playbackState != Player.STATE_BUFFERING) {
            tickerJob?.cancel()
            tickerJob = null
            return
        }
        if (tickerJob?.isActive == true) return
        // At 500 ms a tick, 3 s of playback gives about 6 publishes. The publish after the loop
        // records where playback stopped.
        tickerJob = scope.launch {
            while (player.isPlaying || player.playbackState == Player.STATE_BUFFERING) {
                publishState()
                delay(500L)
            }
            publishState()
            // Cancelled loops never reach this line, so the cancelling code nulls the handle
            // itself.
            tickerJob = null
        }
    }

    /**
     * For example, with the Bluetooth label before, the default label now, the notice armed and a
     * spec loaded, the notice is set, disarmed and playback paused. Headphones to Bluetooth does
     * nothing, because the new label is not the default.
     */
    private fun updateRouteLabel() {
        val previous = routeLabel
        routeLabel = detectRouteLabel()
        if (
            activeSpec != null &&
            ArtifactPlaybackPresentation.shouldShowRouteDisconnectedNotice(
                previous = previous,
                next = routeLabel,
                armed = routeDisconnectNoticeArmed,
            )
        ) {
            playbackNoticeMessage = ArtifactPlaybackPresentation.ROUTE_DISCONNECTED_NOTICE
            routeDisconnectNoticeArmed = false
            if (player.isPlaying) {
                player.pause()
            }
        }
        publishState()
    }

    /**
     * All outputs collapse into a set, and routeLabel picks one label by priority.
     */
    private fun detectRouteLabel(): String {
        return ArtifactPlaybackPresentation.routeLabel(
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .map { it.toArtifactAudioRoute() }
                .toSet(),
        )
    }

    private fun AudioDeviceInfo.toArtifactAudioRoute(): ArtifactAudioRoute =
        when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            -> ArtifactAudioRoute.Bluetooth
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            -> ArtifactAudioRoute.WiredHeadset
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> ArtifactAudioRoute.Speaker
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> ArtifactAudioRoute.Earpiece
            AudioDeviceInfo.TYPE_USB_DEVICE -> ArtifactAudioRoute.UsbAudio
            else -> if (type.isUsbHeadsetRoute()) {
                        ArtifactAudioRoute.UsbAudio
                    } else if (type.isBluetoothLeRoute()) {
                        ArtifactAudioRoute.Bluetooth
                    } else {
                        ArtifactAudioRoute.Other
                    }
        }

    private fun Int.isUsbHeadsetRoute(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this == AudioDeviceInfo.TYPE_USB_HEADSET

    private fun Int.isBluetoothLeRoute(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (this == AudioDeviceInfo.TYPE_BLE_HEADSET || this == AudioDeviceInfo.TYPE_BLE_SPEAKER)

}
