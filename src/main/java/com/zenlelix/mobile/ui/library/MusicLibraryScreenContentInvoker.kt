/*
 * Holds every argument for the music library screen content. When invoked with a composer and
 * flags, it forwards all of them to musicLibraryScreenContent and returns that call's result. The
 * stored values are passed in constructor order, with the composer and the flags added last.
 */
package com.zenlelix.mobile.ui.library

import androidx.compose.runtime.Composer

import com.zenlelix.mobile.data.artifact.ArtifactPlaybackState

/**
 * All fields are read-only, so every invocation passes the same values, and only composer and
 * flags differ between calls.
 */
class MusicLibraryScreenContentInvoker(
    private val state: MusicLibraryUiState,
    private val playback: ArtifactPlaybackState,
    private val value: Int,
    private val firstAction: Function0<Unit>,
    private val secondAction: Function0<Unit>,
    private val thirdAction: Function0<Unit>,
    private val firstHandler: Function1<String, Unit>,
    private val secondHandler: Function1<String, Unit>,
    private val thirdHandler: Function1<String, Unit>,
    private val fourthHandler: Function1<String, Unit>,
    private val fourthAction: Function0<Unit>,
    private val fifthHandler: Function1<String, Unit>,
    private val fifthAction: Function0<Unit>,
    private val sixthAction: Function0<Unit>,
    private val seventhAction: Function0<Unit>,
    private val eighthAction: Function0<Unit>,
    private val ninthAction: Function0<Unit>,
    private val firstFlags: Int,
    private val secondFlags: Int
) : Function2<Any?, Any?, Any> {
    /**
     * composer must be a Composer and flags an Int. A null or differently typed argument makes the
     * cast throw before the content function runs.
     */
    override fun invoke(composer: Any?, flags: Any?): Any {
        return musicLibraryScreenContent(
            this.state,
            this.playback,
            this.value,
            this.firstAction,
            this.secondAction,
            this.thirdAction,
            this.firstHandler,
            this.secondHandler,
            this.thirdHandler,
            this.fourthHandler,
            this.fourthAction,
            this.fifthHandler,
            this.fifthAction,
            this.sixthAction,
            this.seventhAction,
            this.eighthAction,
            this.ninthAction,
            this.firstFlags,
            this.secondFlags,
            composer as Composer,
            flags as Int
        )
    }
}
