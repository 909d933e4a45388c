package tv.spotx.smartclientandroid.lib.outstream.statemachine

import android.app.AlertDialog
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.log.Log
import de.galrovan.utils.misc.asUnit
import de.galrovan.utils.statemachine.IConditionElement.IComboElement
import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle
import de.galrovan.utils.statemachine.IConditionElement.ISlave
import de.galrovan.utils.statemachine.combo
import org.koin.core.get
import tv.spotx.smartclientandroid.lib.R
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.dto.SxEventType
import tv.spotx.smartclientandroid.lib.dto.core.SxAdVariant
import tv.spotx.smartclientandroid.lib.outstream.VisibilityObserver
import tv.spotx.smartclientandroid.lib.outstream.VisibilityObserverState
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamMessenger.ClickThroughDialogData.ClickThroughDialogResult
import tv.spotx.smartclientandroid.lib.smartcorefacade.IMuteToggle
import tv.spotx.smartclientandroid.lib.smartcorefacade.OmidController
import tv.spotx.smartclientandroid.lib.smartcorefacade.SmartCoreFacadeImpl
import tv.spotx.smartclientandroid.lib.smartcorefacade.SxAdOverlayContainer
import tv.spotx.smartclientandroid.lib.utils.BrowserHelper
import tv.spotx.smartclientandroid.lib.utils.setVisible
import tv.spotx.smartclientandroid.lib.utils.toGone
import tv.spotx.smartclientandroid.lib.utils.toUri
import tv.spotx.smartclientandroid.lib.video_player.IVideoPlayerWrapper
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent

/**
 * Does what the outstream machine's blocks ask, through the facade and the player, and carries
 * into the machine what the facade, the player, the visibility observer and the user report.
 * Player and views are worked on the main scope.
 */
class OutstreamMessenger(koinDi: IKoinDi) : IKoinDi by koinDi {
    private val facade = get<SmartCoreFacadeImpl>()
    private val player = get<IVideoPlayerWrapper>()
    private val overlay = get<SxAdOverlayContainer>()
    private val visibilityObserver = get<VisibilityObserver>()
    private val muteToggle = get<IMuteToggle>()
    private val mainScope = get<MainCoroutineScope>()
    private val wrapper by lazy { get<OutstreamWrapper>() }
    private val machine by lazy { get<OutstreamStateMachine>() }
    private val state get() = machine.machine.currentState.master

    class ClickThroughDialogData {
        enum class ClickThroughDialogResult { JUST_CLOSED, EXTERNAL_BROWSING_SETUP }
    }

    var loadAdsParams: LoadAdOptions? = null
    var muted = false
    var activeMediaPlaybackState: MediaPlaybackState? = null
    var activeVariant = SxAdVariant.NONE
    var visibility = OutstreamData.StateVisibility.HIDDEN
    var useViewabilityMeasurements = false
    var onVendorInfoAvailable = false
    var playAfterOpenMeasurementReverseEnded = false
    var unpauseAfterOpenMeasurementReverseEnded = false
    private var media: String? = null
    private var slotStarted = false

    /** Whether the player plays, or will once it is ready. */
    val mediaIsPlaying get() = player.playWhenReadyControllable.value

    private val unObserves = listOf(
        facade.adTagLoadedObserver.observe { autoPlay ->
            autoPlay ?: return@observe
            fire(OutstreamEvent.ON_AD_TAG_LOADED * OutstreamData.AutoPlay(autoPlay))
            // The loaded ad is told where it stands, as the observer reports changes only.
            onVisibility(visibilityObserver.visibilityStateObs.value)
        },
        facade.mediaUrlObserver.observe { it?.let { fire(OutstreamEvent.ON_MEDIA_LOAD_REQUEST * OutstreamData.MediaUrl(it)) } },
        facade.adInfoObserver.observe { fire(OutstreamEvent.ON_VARIANT_CHANGED * OutstreamData.Variant(it.variant)) },
        facade.adInfoEventTypeObserver.observe { fire(it * SxAdInfoData.AdInfoData(facade.durationCoreObserver.value)) },
        facade.publicAdObserver.observe { fire(OutstreamEvent.ON_PUBLIC_AD_CHANGED * OutstreamData.PublicAd(it)) },
        player.eventsObservable.observe { event ->
            when (event) {
                SxVideoPlayerEvent.LOADED -> null
                SxVideoPlayerEvent.PLAYING -> MediaPlaybackState.Playing
                SxVideoPlayerEvent.PAUSED -> MediaPlaybackState.Paused
                SxVideoPlayerEvent.BUFFERING -> MediaPlaybackState.Buffering
                SxVideoPlayerEvent.ENDED -> MediaPlaybackState.End
                SxVideoPlayerEvent.ERROR -> MediaPlaybackState.Error
            }?.let { fire(OutstreamEvent.ON_MEDIA_PLAYBACK_STATE_CHANGED * OutstreamData.MediaPlaybackState(it)) }
        },
        player.positionObservable.observe { facade.mediaPositionObservable.value = it / 1000f },
        player.durationObservable.observe { facade.mediaDurationObservable.value = it / 1000f },
        visibilityObserver.visibilityStateObs.observe { onVisibility(it) },
    )

    init {
        val frame = get<ViewGroup>()
        frame.addView(overlay.root)
        frame.addView(wrapper.playButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        wrapper.playButton.setOnClickListener {
            it.toGone()
            playMedia()
        }
        wrapper.view?.setOnClickListener {
            mainScope.launchEx {
                machine.fire(OutstreamEvent.ON_USER_TAP_ON_AD.combo)
                if (state == OutstreamState.CLICK_THROUGH_ACTIVE.CLICK_THROUGH_DIALOG_OPENED) showClickThroughDialog()
            }
        }
    }

    private operator fun ISingle.times(data: ISlave) = combo.also { it.slave = data }

    private fun fire(combo: IComboElement) = machine.fireAndForget(combo)

    /** Carries [visibility] into the machine; the slot starts when that first got it to AD_SLOT_STARTED. */
    private fun onVisibility(visibility: VisibilityObserverState) = mainScope.launchEx {
        machine.fire(OutstreamEvent.ON_VISIBILITY_CHANGED * OutstreamData.Visibility(OutstreamData.StateVisibility.valueOf(visibility.name)))
        if (state == OutstreamState.AD_SLOT_STARTED && !slotStarted) {
            slotStarted = true
            facade.startAdSlot()
        }
    }.asUnit()

    private fun main(block: () -> Unit) = mainScope.launchEx { block() }.asUnit()

    /** Asks the user whether to open the ad's page; the answer goes to the machine. */
    private fun showClickThroughDialog() {
        fun decide(result: ClickThroughDialogResult) = fire(OutstreamEvent.ON_USER_CLICK_THROUGH_DECISION * OutstreamData.ClickThroughDecision(result))
        AlertDialog.Builder(wrapper.view!!.context)
            .setMessage(R.string.sx_click_through)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                facade.adInfoObserver.value.clickThrough?.let { get<BrowserHelper>().open(it.toUri()) }
                decide(ClickThroughDialogResult.EXTERNAL_BROWSING_SETUP)
                // Expecting the browser, the machine is told where the ad stands: the observer reports changes only.
                onVisibility(visibilityObserver.visibilityStateObs.value)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> decide(ClickThroughDialogResult.JUST_CLOSED) }
            .setOnCancelListener { decide(ClickThroughDialogResult.JUST_CLOSED) }
            .show()
    }

    fun requestAds() = loadAdsParams?.let {
        mainScope.launchEx { facade.loadAd(it.adTag, it.autoPlay, Uri.EMPTY, Uri.EMPTY, Uri.EMPTY) }
    }.asUnit()

    /** Mutes or unmutes the stream through the overlay's mute toggle, and tells the core. */
    fun updateMuted() = main {
        if (muteToggle.mute != muted) muteToggle.toggleMute()
        facade.muteToCoreObservable.value = muted
    }

    fun setSlot() {
        overlay.isVisible = true
    }

    fun setMedia(url: String) {
        media = url
    }

    fun loadSlot() = main { media?.let { player.load(it.toUri()) } }

    /** Shows the progress for commercials only. */
    fun setVariant(variant: SxAdVariant) {
        overlay.progressVisible = variant.isCommercial
    }

    fun pauseMediaIfPlaying() = main { if (mediaIsPlaying) player.playWhenReadyControllable.value = false }

    fun playMedia() = main { player.playWhenReadyControllable.value = true }

    fun setPlayerPosition(position: Long) = main { player.seekTo(position) }

    /** The ad can't be had: the core is told, and the play button goes. */
    fun setAdError() {
        facade.eventType = SxEventType.ERROR
        main { wrapper.playButton.toGone() }
    }

    /** The ad became skippable; [duration] is its length in seconds. */
    fun updateMaxSkip(duration: Double) {
        Log.d("skippable ad of $duration s")
        overlay.skipVisible = duration > 0
    }

    /** An ad that ends before its media did, and was not skipped already, is skipped: the core moves on to the next. */
    fun onAdEnded() {
        if (activeMediaPlaybackState != MediaPlaybackState.End && state != OutstreamState.AD_SKIPPED) {
            mainScope.launchEx { facade.skipCurrentAd() }
        }
    }

    fun onActiveMediaLoaded() {
        overlay.repeatButtonVisible = false
        facade.eventType = SxEventType.LOADED
        if (loadAdsParams?.autoPlay == true) playMedia()
    }

    fun onMediaPlaying() {
        facade.eventType = SxEventType.PLAYING
        overlay.skipVisible = activeVariant.isCommercial
        main { wrapper.playButton.toGone() }
        // A repeated ad's measurement session goes on once it plays again.
        if (playAfterOpenMeasurementReverseEnded) OmidController.omidBufferingStateChanged(false)
        playAfterOpenMeasurementReverseEnded = false
    }

    fun onMediaBuffering() {
        facade.eventType = SxEventType.BUFFERING
    }

    /** A repeated ad, paused and set back to its start, plays again; other paused media shows the play button. */
    fun onMediaPause() {
        facade.eventType = SxEventType.PAUSED
        if (unpauseAfterOpenMeasurementReverseEnded) playMedia()
        else main {
            wrapper.playButton.apply {
                text = wrapper.loadAdOptions.btnPlayText
                isEnabled = true
                alpha = 1f
                setVisible(true)
            }
        }
        unpauseAfterOpenMeasurementReverseEnded = false
    }

    /** Tells the core the media ended, so it moves on. */
    fun reverseEndedAndNotify() {
        facade.eventType = SxEventType.ENDED
    }

    /** A media still playing, the skipped last one, stops at its end as a played one does. */
    fun onAdSlotCompleted() {
        overlay.skipVisible = false
        overlay.repeatButtonVisible = true
        if (activeMediaPlaybackState != MediaPlaybackState.End) setPlayerPosition(player.durationObservable.value)
    }

    /**
     * Stops observing, takes the ad's views and click listener out of the player view, and frees
     * the player, the measurement session, the facade and the overlay.
     */
    fun release() {
        unObserves.forEach { it() }
        val frame = get<ViewGroup>()
        frame.removeView(overlay.root)
        frame.removeView(wrapper.playButton)
        wrapper.view?.setOnClickListener(null)
        visibilityObserver.release()
        player.release()
        OmidController.omidRelease()
        facade.release()
        overlay.release()
    }
}
