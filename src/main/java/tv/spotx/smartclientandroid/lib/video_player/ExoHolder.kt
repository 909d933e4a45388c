package tv.spotx.smartclientandroid.lib.video_player

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

/** Holds the [player], attached to the view that shows its video. */
class ExoHolder(val player: ExoPlayer, playerView: PlayerView) {
    init {
        playerView.player = player
    }
}
