package tv.spotx.smartclientandroid.lib.video_player

import android.net.Uri
import de.galrovan.utils.observable.Controllable
import de.galrovan.utils.observable.Observable

/** The SDK's video player; positions and durations in ms. */
interface IVideoPlayerWrapper {
    val eventsObservable: Observable<SxVideoPlayerEvent>
    val positionObservable: Observable<Long>

    /** 0 until the media's duration is known. */
    val durationObservable: Observable<Long>

    /** Whether the media plays once it is ready; setting it asks the player to play or pause. */
    val playWhenReadyControllable: Controllable<Boolean>

    /** Prepares the media at [uri]; it plays once play-when-ready is true. */
    fun load(uri: Uri)

    fun seekTo(positionMs: Long)

    fun release()
}

/**
 * What the player reports: LOADED once a media is ready, PLAYING and PAUSED as play-when-ready
 * changes while ready, BUFFERING, ENDED at the media's end and ERROR when it can't be loaded.
 */
enum class SxVideoPlayerEvent { LOADED, PLAYING, PAUSED, BUFFERING, ENDED, ERROR }

/** A player's playback state, in the order of ExoPlayer's `Player.STATE_*` constants. */
enum class PlaybackState { IDLE, BUFFERING, READY, ENDED }

/** The instream player: it plays the ads in the app's content. */
interface IInstreamVideoPlayerWrapper : IVideoPlayerWrapper {
    /** The content's position in ms. */
    val contentPosition: Long

    /** Plays the content on from where the ads paused it. */
    fun resumeContent()
}
