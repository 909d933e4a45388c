/*
 * Runs a Robolectric test in which the app's own file-backed player plays content and hands
 * playback to the instream SDK for one ad slot. SimplePlayer fakes media: a file's text is its
 * length, the position advances with uptime, and a callback on the main looper marks the end.
 * AppPlayerDelegate plays ads in that same player and remembers where the content stopped, so
 * contentPosition stays still during ads and resumeContent restarts there. The test builds the
 * views, writes the ad tag and media files, starts SxInstream, idles the main looper in 250 ms
 * steps while printing what the overlay shows, then releases the ads.
 */
package tv.spotx.smartclientandroid.example

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock.uptimeMillis
import android.view.*
import android.widget.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tv.spotx.smartclientandroid.lib.R
import tv.spotx.smartclientandroid.lib.SxInstream
import tv.spotx.smartclientandroid.lib.di.modules.InstreamParams
import tv.spotx.smartclientandroid.lib.dto.*
import tv.spotx.smartclientandroid.lib.instream.SxPlayerDelegate
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent.*
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The app's own player: a media is a file whose text is its length in ms. */
class SimplePlayer {
    /**
     * Bound to the main looper, so the end callback runs when the test idles that looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var held = 0L
    private var since = 0L
    private var onEnd = {}
    var duration = 0L
    var playing = false
    /**
     * While playing, this is the held point plus the uptime since, capped at duration: held 1000
     * with 500 ms gone gives 1500, and a 1200 ms media gives 1200. When paused it is just held.
     */
    val position get() = if (playing) minOf(held + uptimeMillis() - since, duration) else held

    fun play(file: File, at: Long = 0, onEnd: () -> Unit = {}) {
        duration = file.readText().trim().toLong()
        this.onEnd = onEnd
        setPlaying(true, at)
    }

    /**
     * The default is read before playing changes, so pausing or resuming keeps the current point.
     */
    fun setPlaying(on: Boolean, at: Long = position) {
        held = at
        since = uptimeMillis()
        playing = on
        // Drops any pending end callback, so only the latest play or resume can end.
        handler.removeCallbacksAndMessages(null)
        // The end comes after the time left: a 3000 ms media started at 1000 ends 2000 ms later,
        // with the position set to the full duration.
        if (on) handler.postDelayed({ held = duration; playing = false; onEnd() }, duration - at)
    }
}

/** The app's player delegate: the ads play in its player, the content waiting at [contentAt]. */
class AppPlayerDelegate(private val content: File) : SxPlayerDelegate {
    /**
     * Content starts playing as soon as the delegate is built.
     */
    val player = SimplePlayer().apply { play(content) }
    /**
     * Null while content plays; holds the content's position while ads play.
     */
    private var contentAt: Long? = null
    override val contentPosition get() = contentAt ?: player.position
    override val adPosition get() = player.position
    override val adDuration get() = player.duration

    override fun playAd(uri: Uri, onEvent: (SxVideoPlayerEvent) -> Unit) {
        // Because contentPosition returns contentAt once it is set, a second ad in a row keeps the
        // content point saved by the first.
        contentAt = contentPosition
        // ENDED reaches the SDK only through the player's end callback.
        player.play(File(uri.path!!)) { onEvent(ENDED) }
        onEvent(LOADED)
        onEvent(PLAYING)
    }

    override fun pauseAd(paused: Boolean) = player.setPlaying(!paused)
    /**
     * Seeking keeps the current play or pause state.
     */
    override fun seekAd(positionMs: Long) = player.setPlaying(player.playing, positionMs)

    override fun resumeContent() {
        // Content restarts where it stopped, or at 0 if nothing was saved.
        player.play(content, contentAt ?: 0)
        // Cleared so that contentPosition follows the player again.
        contentAt = null
    }

    /**
     * Pauses and cancels the pending end, so no ENDED fires after release.
     */
    override fun release() = player.setPlaying(false)
}

/** An app showing an ad slot of two commercials 2 s into its content. */
@RunWith(RobolectricTestRunner::class)
class InstreamExample {
    private val dir = Files.createTempDirectory("instream").toFile()
    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }
    /**
     * Gives one ad tag line: the media's file URI, a space, then its length in ms.
     */
    private fun media(name: String, ms: Long) = "${Uri.fromFile(file(name, "$ms"))} $ms"

    @Test
    fun playAdSlot() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val surface = View(activity)
        val overlay = FrameLayout(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(surface); addView(overlay) })
        // Two ads, 3000 ms and then 2000 ms.
        val adTag = file("adtag.txt", "${media("ad1.mp4", 3000)}\n${media("ad2.mp4", 2000)}\n")
        val config = SxConfiguration(
            overlayTexts = SxOverlayTexts("Advertisement"),
            muteIconStyle = R.style.SxMuteIcon, unmuteIconStyle = R.style.SxUnmuteIcon,
            skipButtonText = R.string.sx_skip_ad, showPlaybackProgress = true,
            onEndBehaviour = SxOnEndBehaviour.REPEAT_BUTTON,
        )
        val player = AppPlayerDelegate(file("content.mp4", "60000"))
        // The slot starts when the content reaches 2000 ms.
        val slots = listOf(SxAdSlot(2000, Uri.fromFile(adTag)))
        val ads = SxInstream.start(InstreamParams(config, slots, surface, overlay, player))

        // 30 steps of 250 ms run 7500 ms of main-looper time, which covers the 2 s of content
        // before the slot and both ads.
        for (t in 1..30) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            // The overlay's first child is taken as the root of the SDK's views.
            println("${t * 250} ms, content at ${player.contentPosition} ms: ${describe(overlay.getChildAt(0) as ViewGroup)}")
        }
        ads.release()
    }

    /** The overlay's shown views, in the order the SDK adds them. */
    private fun describe(root: ViewGroup) = listOf("title", "mute", "unmute", "skip", "progress", "repeat")
        .mapIndexed { i, name -> name to root.getChildAt(i) }.filter { it.second.isShown }
        .joinToString { (name, view) ->
            when (view) {
                is ProgressBar -> "$name ${100 * view.progress / view.max}%"
                is TextView -> "$name \"${view.text}\""
                else -> name
            }
        }.ifEmpty { "overlay hidden" }
}
