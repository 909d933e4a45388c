// Stand-in for ExoPlayer 2: plays a media on the main looper's clock. Media rule: a media is a local
// file (a `file:` URI or a plain path) whose text is its duration in ms, e.g. `5000`. A missing file
// or a text that is no number can't be loaded (onPlayerError).
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock.uptimeMillis
import java.io.File

/** ExoPlayer's `C.TIME_UNSET`. */
private const val TIME_UNSET = Long.MIN_VALUE + 1

class SimpleExoPlayer private constructor() : ExoPlayer {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = SimpleExoPlayer()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private val end = Runnable { setState(Player.STATE_ENDED) }
    private var media: MediaItem? = null
    private val playing get() = playWhenReady && playbackState == Player.STATE_READY

    /** The position at the uptime [since]. */
    private var held = 0L
    private var since = 0L

    override var duration = TIME_UNSET
        private set
    override var playbackState = Player.STATE_IDLE
        private set
    override var playWhenReady = false
        set(value) {
            if (field == value) return
            hold()
            field = value
            schedule()
            listeners.forEach { it.onPlayWhenReadyChanged(value, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) }
        }
    override val currentPosition
        get() = if (playing) (held + uptimeMillis() - since).coerceAtMost(duration) else held

    override fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        setState(Player.STATE_IDLE)
        handler.removeCallbacksAndMessages(null)
        media = mediaItem
        held = 0
        duration = TIME_UNSET
    }

    override fun prepare() {
        val uri = media?.uri ?: return
        setState(Player.STATE_BUFFERING)
        handler.post {
            val ms = uri.path?.let(::File)?.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull()
            if (ms == null) {
                setState(Player.STATE_IDLE)
                listeners.forEach { it.onPlayerError(PlaybackException("Can't load $uri")) }
            } else {
                duration = ms
                setState(Player.STATE_READY)
            }
        }
    }

    override fun seekTo(positionMs: Long) {
        hold()
        held = positionMs.coerceIn(0, duration.coerceAtLeast(0))
        if (playbackState == Player.STATE_ENDED) setState(Player.STATE_READY) else schedule()
    }

    override fun release() {
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        setState(Player.STATE_IDLE)
    }

    private fun setState(state: Int) {
        if (state == playbackState) return
        hold()
        playbackState = state
        schedule()
        listeners.forEach { it.onPlaybackStateChanged(state) }
    }

    /** Fixes the position reached and stops the end timer. */
    private fun hold() {
        held = currentPosition
        since = uptimeMillis()
        handler.removeCallbacks(end)
    }

    private fun schedule() {
        if (playing) handler.postDelayed(end, duration - held)
    }
}
