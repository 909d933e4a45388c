package tv.spotx.smartclientandroid.lib.outstream.statemachine

import android.view.View
import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle.IEvent
import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle.IState
import de.galrovan.utils.statemachine.IConditionElement.ISlave
import tv.spotx.smartclientandroid.lib.dto.core.SxAdVariant
import tv.spotx.smartclientandroid.lib.dto.core.SxPublicAd
import tv.spotx.smartclientandroid.lib.smartcorefacade.OmidController

/** What the facade, the player, the visibility observer and the user tell the outstream machine. */
enum class OutstreamEvent : IEvent {
    ON_AD_REQUEST, ON_AD_TAG_LOADED, ON_MEDIA_LOAD_REQUEST, ON_MEDIA_PLAYBACK_STATE_CHANGED, ON_VARIANT_CHANGED,
    ON_VISIBILITY_CHANGED, ON_SKIP_AD_TAPPED, ON_REPEAT_AD_SELECTED, ON_PUBLIC_AD_CHANGED, ON_USER_TAP_ON_AD,
    ON_USER_CLICK_THROUGH_DECISION
}

enum class OutstreamState : IState {
    IDLE, AD_TAG_REQUESTED, AD_TAG_LOADED, AD_SLOT_STARTED, MEDIA_LOADED, MEDIA_ENDED, AD_SKIPPED, AD_SLOT_COMPLETED;

    enum class MEDIA_ACTIVE : IState {
        MEDIA_PLAYING, MEDIA_BUFFERING, MEDIA_PAUSED;

        override val parent: IState get() = Companion

        companion object : IState
    }

    enum class CLICK_THROUGH_ACTIVE : IState {
        CLICK_THROUGH_DIALOG_OPENED, CLICK_THROUGH_EXPECT_BROWSER_OPEN, CLICK_THROUGH_EXPECT_APP_RETURN;

        override val parent: IState get() = Companion

        companion object : IState
    }
}

/** The data the outstream events and states carry; each companion matches any data of its class. */
object OutstreamData {
    data class AdRequest(val value: LoadAdOptions) : ISlave {
        companion object : ISlave
    }

    /** Whether the ad plays by itself. */
    data class AutoPlay(val value: Boolean) : ISlave {
        companion object : ISlave
    }

    data class MediaUrl(val value: String) : ISlave {
        companion object : ISlave
    }

    data class MediaPlaybackState(val value: tv.spotx.smartclientandroid.lib.outstream.statemachine.MediaPlaybackState) : ISlave {
        companion object : ISlave
    }

    data class Variant(val value: SxAdVariant) : ISlave {
        companion object : ISlave
    }

    enum class StateVisibility { VISIBLE, HIDDEN }

    data class Visibility(val value: StateVisibility) : ISlave {
        companion object : ISlave
    }

    data class PublicAd(val value: SxPublicAd?) : ISlave {
        companion object : ISlave
    }

    /** Whether the media played when the click-through dialog opened. */
    data class BeforeDialogPlaybackState(val value: Boolean) : ISlave {
        companion object : ISlave
    }

    data class ClickThroughDecision(val value: OutstreamMessenger.ClickThroughDialogData.ClickThroughDialogResult) : ISlave {
        companion object : ISlave
    }
}

/** The player's playback; playing, buffering and paused are [activeState]s of MEDIA_ACTIVE. */
sealed class MediaPlaybackState(val activeState: OutstreamState.MEDIA_ACTIVE? = null) {
    data object Playing : MediaPlaybackState(OutstreamState.MEDIA_ACTIVE.MEDIA_PLAYING)
    data object Buffering : MediaPlaybackState(OutstreamState.MEDIA_ACTIVE.MEDIA_BUFFERING)
    data object Paused : MediaPlaybackState(OutstreamState.MEDIA_ACTIVE.MEDIA_PAUSED)
    data object End : MediaPlaybackState()
    data object Error : MediaPlaybackState()
}

object SxAdInfoData {
    /** Fired with the core's ad info events; [sxAdDuration] is the ad's duration in seconds. */
    data class AdInfoData(val sxAdDuration: Double?) : ISlave
}

/** Tells the measurement session of the media's playback: an end or error stops it. */
fun MediaPlaybackState.openMeasurementMediaEvent() = when (this) {
    MediaPlaybackState.End, MediaPlaybackState.Error -> OmidController.omidStop()
    else -> OmidController.omidBufferingStateChanged(this == MediaPlaybackState.Buffering)
}

/** Tells the measurement session, once it tracks the ad view, whether the ad is in view. */
fun OutstreamData.StateVisibility.openMeasurementVisibility() {
    if (OmidController.viewable != null) OmidController.viewable = this == OutstreamData.StateVisibility.VISIBLE
}

/** Lets the measurement session track this view's viewability. */
fun View.enableAndroidOMViewabilityTracking() {
    OmidController.viewable = isShown
}
