// Stand-in for ExoPlayer 2, with only what the SDK calls.
package com.google.android.exoplayer2

import android.net.Uri

interface Player {
    var playWhenReady: Boolean
    val playbackState: Int
    val currentPosition: Long

    /** Negative (`C.TIME_UNSET`) until known. */
    val duration: Long

    fun addListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun seekTo(positionMs: Long)
    fun release()

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
    }
}

interface ExoPlayer : Player

class MediaItem private constructor(val uri: Uri) {
    companion object {
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}

/**
 * In this stub the exception carries only a message, unlike ExoPlayer's PlaybackException, which
 * also takes a cause and an error code.
 */
class PlaybackException(message: String) : Exception(message)
