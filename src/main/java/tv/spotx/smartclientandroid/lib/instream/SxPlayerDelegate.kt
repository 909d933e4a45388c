package tv.spotx.smartclientandroid.lib.instream

import android.net.Uri
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent

/** The app's player, through which the SDK plays its ads in the content; times in ms. */
interface SxPlayerDelegate {
    /** The content's position, which the SDK compares with the ad slots'. */
    val contentPosition: Long

    val adPosition: Long

    /** 0 until the ad's duration is known. */
    val adDuration: Long

    /** Pauses the content and plays the ad at [uri], telling [onEvent] of its events. */
    fun playAd(uri: Uri, onEvent: (SxVideoPlayerEvent) -> Unit)

    fun pauseAd(paused: Boolean)

    fun seekAd(positionMs: Long)

    /** Plays the content on from where the ads paused it. */
    fun resumeContent()

    fun release()
}
