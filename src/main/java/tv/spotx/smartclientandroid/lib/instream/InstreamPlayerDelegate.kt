package tv.spotx.smartclientandroid.lib.instream

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.misc.asUnit
import org.koin.core.get
import org.koin.core.inject
import tv.spotx.smartclientandroid.lib.SxSequencer
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.dto.SxEventType
import tv.spotx.smartclientandroid.lib.dto.SxLayoutConfiguration
import tv.spotx.smartclientandroid.lib.dto.SxOnEndBehaviour
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfo
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfoEventType.*
import tv.spotx.smartclientandroid.lib.smartcorefacade.SxAdSlotDelegate
import tv.spotx.smartclientandroid.lib.utils.toUri
import tv.spotx.smartclientandroid.lib.video_player.IInstreamVideoPlayerWrapper
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent

/**
 * The instream ad-slot delegate: plays the core's media through the player wrapper, tells the
 * facade of the player, and shows the overlay as the slot goes.
 */
internal class InstreamPlayerDelegate(koinDi: IKoinDi) : SxAdSlotDelegate(koinDi) {
    override val playerWrapper: IInstreamVideoPlayerWrapper by inject()
    private val sequencer by lazy { get<SxSequencer>() }

    private val unObserves = listOf(
        playerWrapper.eventsObservable.observe {
            isBuffering = it == SxVideoPlayerEvent.BUFFERING
            eventType = SxEventType.valueOf(it.name)
        },
        playerWrapper.positionObservable.observe { facade.mediaPositionObservable.value = it / 1000f },
        playerWrapper.durationObservable.observe { facade.mediaDurationObservable.value = it / 1000f },
        facade.mediaUrlObserver.observe { url ->
            url?.let { mainScope.launchEx { load(it, autoPlay = true, disableSeeking = false) } }
        },
        facade.adTagLoadedObserver.observe { it?.let(::onAdTagLoaded) },
    )

    init {
        adInfoUnObserve = adInfoDelegate.observe(::onAdInfo)
    }

    private fun onAdInfo(info: SxAdInfo) = when (info.header?.type) {
        ON_AD_SLOT_START -> {
            keepScreenOn = true
            adOverlayContainer.repeatButtonVisible = false
        }
        ON_AD_START -> {
            adOverlayContainer.skipVisible = true
            adOverlayContainer.progressVisible = true
        }
        // After a skip no ENDED comes, with which eventType completes the slot.
        ON_AD_SLOT_COMPLETE -> if (lastNonTimeUpdateEventType != SxEventType.ENDED) onAdSlotComplete() else Unit
        // An ad that can't be had ends its slot, leaving nothing shown.
        ON_AD_ERROR -> {
            keepScreenOn = false
            adOverlayContainer.isVisible = false
            sequencer.onAdSlotComplete()
        }
        else -> Unit
    }

    override fun onAdTagLoaded(usesAutoPlay: Boolean) {
        if (usesAutoPlay) mainScope.launchEx { startAdSlot() }
    }

    override suspend fun load(url: String, autoPlay: Boolean, disableSeeking: Boolean) {
        super.load(url, autoPlay, disableSeeking)
        playerWrapper.load(url.toUri())
    }

    /**
     * Hides the skip button and stops the measurement, shows the repeat button or hides the
     * overlay, and the content goes on.
     */
    override fun onAdSlotComplete() {
        super.onAdSlotComplete()
        keepScreenOn = false
        if (config.onEndBehaviour == SxOnEndBehaviour.REPEAT_BUTTON) adOverlayContainer.repeatButtonVisible = true
        else adOverlayContainer.isVisible = false
        sequencer.onAdSlotComplete()
    }

    /** Hides the repeat button and plays the slot again. */
    override fun repeatAd() = mainScope.launchEx {
        adOverlayContainer.repeatButtonVisible = false
        sequencer.repeat()
    }.asUnit()

    /** Stops the sequencer, removes the overlay and frees the player, the measurement and the facade. */
    override fun release() {
        sequencer.release()
        unObserves.forEach { it() }
        keepScreenOn = false
        overlayContainer.removeView(adOverlayContainer.root)
        adOverlayContainer.release()
        super.release()
    }

    /** A full-screen layout makes the surface fill its parent. */
    override suspend fun applyLayoutConfiguration(context: Context, configuration: SxLayoutConfiguration) {
        if (configuration.fullScreen) surfaceView.layoutParams?.let {
            it.width = MATCH_PARENT
            it.height = MATCH_PARENT
            surfaceView.layoutParams = it
        }
    }

    /** Seeks the ad to [offset] ms. */
    override suspend fun seek(offset: Long) = playerWrapper.seekTo(offset)
}
