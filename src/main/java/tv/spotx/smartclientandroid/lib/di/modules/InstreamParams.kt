package tv.spotx.smartclientandroid.lib.di.modules

import android.view.View
import android.view.ViewGroup
import tv.spotx.smartclientandroid.lib.dto.SxAdSlot
import tv.spotx.smartclientandroid.lib.dto.SxConfiguration
import tv.spotx.smartclientandroid.lib.instream.SxPlayerDelegate
import tv.spotx.smartclientandroid.lib.video_player.IInstreamVideoPlayerWrapper

/**
 * What an app starts instream ads with: the ads play on [surface] through [playerWrapper] or, if
 * none is given, through the app's [playerDelegate]; the overlay is added to [overlay].
 */
class InstreamParams(
    val config: SxConfiguration,
    val adSlots: List<SxAdSlot>,
    val surface: View,
    val overlay: ViewGroup,
    val playerDelegate: SxPlayerDelegate? = null,
    val playerWrapper: IInstreamVideoPlayerWrapper? = null,
)
