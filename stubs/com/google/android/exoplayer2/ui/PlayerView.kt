// Stand-in for ExoPlayer 2.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player
import tv.spotx.smartclientandroid.lib.R

/** Shows a player's video surface and, above it, the ad overlay frame `R.id.exo_ad_overlay`. */
class PlayerView(context: Context) : FrameLayout(context) {
    val videoSurfaceView = SurfaceView(context)
    var player: Player? = null

    init {
        addView(videoSurfaceView)
        addView(FrameLayout(context).apply { id = R.id.exo_ad_overlay })
    }
}
