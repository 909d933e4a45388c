package tv.spotx.smartclientandroid.lib.dto.core

import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle.IEvent

/** What the core tells of the ad it is at; [clickThrough] is the ad's click-through address. */
data class SxAdInfo(
    val header: Header? = null,
    val variant: SxAdVariant = SxAdVariant.NONE,
    val clickThrough: String? = null,
) {
    data class Header(val type: SxAdInfoEventType)
}

enum class SxAdVariant {
    NONE, OPENER, COMMERCIAL, CLOSER, BUMPER;

    val isCommercial get() = this == COMMERCIAL
}

/** The core's ad events; the outstream machine takes them as its events. */
enum class SxAdInfoEventType : IEvent {
    NONE, ON_AD_SLOT_START, ON_AD_START, ON_AD_VERIFICATION_DETECTED, ON_AD_SKIPPABLE_STATE_CHANGE, ON_AD_ERROR,
    ON_AD_SLOT_COMPLETE
}

/** The ad the core is showing; [Data.isMuted] is whether the core plays it muted. */
data class SxPublicAd(val data: Data? = null) {
    data class Data(val isMuted: Boolean? = null)
}

/** The ad slot the core is at; [currentCommercial] counts its commercials from 0. */
data class SxPublicAdSlot(val currentCommercial: Int? = null)
