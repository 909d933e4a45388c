package tv.spotx.smartclientandroid.lib.instream

import android.net.Uri
import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.observable.Controllable
import de.galrovan.utils.observable.Observable
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import tv.spotx.smartclientandroid.lib.utils.Constants
import tv.spotx.smartclientandroid.lib.video_player.IInstreamVideoPlayerWrapper
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent.*

/** [IInstreamVideoPlayerWrapper] over the app's [delegate]; polls the ad's position while it plays. */
internal class SequencerVideoPlayerWrapper(
    private val delegate: SxPlayerDelegate,
    private val mainScope: MainCoroutineScope
) : IInstreamVideoPlayerWrapper {
    private var poll: Job? = null
    /** Whether an ad paused the content since it last went on. */
    private var adPlayed = false

    override val eventsObservable = Observable(PAUSED)
    override val positionObservable = Observable(0L)
    override val durationObservable = Observable(0L)
    override val playWhenReadyControllable: Controllable<Boolean> = Controllable(true) {
        delegate.pauseAd(!it)
        playWhenReadyControllable.update(it)
        onEvent(if (it) PLAYING else PAUSED)
    }
    override val contentPosition get() = delegate.contentPosition

    override fun load(uri: Uri) {
        adPlayed = true
        delegate.playAd(uri, ::onEvent)
    }

    override fun seekTo(positionMs: Long) {
        delegate.seekAd(positionMs)
        positionObservable.value = delegate.adPosition
    }

    override fun resumeContent() {
        poll?.cancel()
        if (adPlayed) delegate.resumeContent()
        adPlayed = false
    }

    override fun release() {
        poll?.cancel()
        delegate.release()
    }

    /**
     * Reports the position, and polls it on while playing. An ended ad leaves no media: its
     * position and duration drop to 0 before ENDED is told, so the next ad's progress starts anew.
     */
    private fun onEvent(event: SxVideoPlayerEvent) {
        poll?.cancel()
        positionObservable.value = delegate.adPosition
        durationObservable.value = if (event == ENDED) 0 else delegate.adDuration
        if (event == ENDED) positionObservable.value = 0
        if (event == PLAYING) poll = mainScope.launchEx {
            while (true) {
                delay(Constants.TIME_UPDATE_INTERVAL)
                positionObservable.value = delegate.adPosition
            }
        }
        eventsObservable.value = event
    }
}
