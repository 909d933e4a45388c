/*
 * Adapts an ExoPlayer to the SDK's player interface on the main thread. Player callbacks become
 * SxVideoPlayerEvents, and the duration and play-when-ready flag are mirrored into observables.
 * The position is pushed by a poll that reschedules itself only while the player is ready and set
 * to play. Every state change, play-when-ready change and seek restarts the poll through follow,
 * which first removes any pending run, so a restart does not stack a second poll.
 */
package tv.spotx.smartclientandroid.lib.video_player

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import de.galrovan.utils.observable.Controllable
import de.galrovan.utils.observable.Observable
import tv.spotx.smartclientandroid.lib.utils.Constants
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent.*

/** [IVideoPlayerWrapper] over [holder]'s player, on the main thread; polls the position while playing. */
class ExoWrapper(holder: ExoHolder) : IVideoPlayerWrapper {
    private val player = holder.player
    private val handler = Handler(Looper.getMainLooper())
    // Reset by load, so LOADED is emitted once per loaded media, on its first READY.
    private var loaded = false

    override val eventsObservable = Observable(PAUSED)
    override val positionObservable = Observable(0L)
    override val durationObservable = Observable(0L)
    override val playWhenReadyControllable = Controllable(player.playWhenReady) { player.playWhenReady = it }

    // Maps the player's integer state by its offset from STATE_IDLE, e.g. STATE_READY gives entry
    // 2, READY; this relies on PlaybackState keeping the constants' order.
    private val state get() = PlaybackState.entries[player.playbackState - Player.STATE_IDLE]
    private val playing get() = player.playWhenReady && state == PlaybackState.READY
    private val playback get() = if (player.playWhenReady) PLAYING else PAUSED

    private val poll: Runnable = Runnable {
        positionObservable.change(player.currentPosition)
        if (playing) handler.postDelayed(poll, Constants.TIME_UPDATE_INTERVAL)
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                durationObservable.change(player.duration.coerceAtLeast(0))
                follow()
                when (state) {
                    PlaybackState.IDLE -> Unit
                    PlaybackState.BUFFERING -> emit(BUFFERING)
                    PlaybackState.READY -> {
                        // On the first READY after a load, LOADED comes before PLAYING or PAUSED,
                        // so listeners see the media as loaded before any playback event.
                        if (!loaded) emit(LOADED)
                        loaded = true
                        emit(playback)
                    }
                    PlaybackState.ENDED -> emit(ENDED)
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                playWhenReadyControllable.update(playWhenReady)
                follow()
                if (state == PlaybackState.READY) emit(playback)
            }

            override fun onPlayerError(error: PlaybackException) = emit(ERROR)
        })
    }

    override fun load(uri: Uri) {
        loaded = false
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
    }

    override fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
        follow()
    }

    override fun release() {
        handler.removeCallbacks(poll)
        player.release()
    }

    private fun emit(event: SxVideoPlayerEvent) {
        eventsObservable.value = event
    }

    /** Reports the position and polls it on while playing. */
    private fun follow() {
        handler.removeCallbacks(poll)
        poll.run()
    }

    // Writes only on a real change, so a repeated poll of an unchanged position, or a duration
    // read again on each state change, does not notify observers.
    private fun <T> Observable<T>.change(value: T) {
        if (this.value != value) this.value = value
    }
}
