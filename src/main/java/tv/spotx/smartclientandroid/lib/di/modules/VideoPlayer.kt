/*
 * Builds a Koin module of singletons rooted in the given PlayerView; each alias binding returns
 * its concrete binding's instance.
 */
package tv.spotx.smartclientandroid.lib.di.modules

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.koin.core.module.Module
import org.koin.dsl.module
import tv.spotx.smartclientandroid.lib.R
import tv.spotx.smartclientandroid.lib.video_player.ExoHolder
import tv.spotx.smartclientandroid.lib.video_player.ExoWrapper
import tv.spotx.smartclientandroid.lib.video_player.IVideoPlayerWrapper

fun videoPlayerModule(playerView: PlayerView): Module {
  return module {
    single { playerView }
    // Requests for a View get the player's video surface, not the PlayerView.
    single<View> { get<PlayerView>().videoSurfaceView }
    single {
      get<PlayerView>().findViewById<FrameLayout>(R.id.exo_ad_overlay)
    }
    single<ViewGroup> { get<FrameLayout>() }
    // The builder's get() needs a Context resolvable in the Koin graph.
    single<SimpleExoPlayer> { SimpleExoPlayer.Builder(get()).build() }
    single<ExoPlayer> { get<SimpleExoPlayer>() }
    single { ExoHolder(get(), get()) }
    single { ExoWrapper(get()) }
    // IVideoPlayerWrapper resolves to the single ExoWrapper.
    single<IVideoPlayerWrapper> { get<ExoWrapper>() }
  }
}
