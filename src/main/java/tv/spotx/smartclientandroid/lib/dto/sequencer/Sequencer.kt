package tv.spotx.smartclientandroid.lib.dto.sequencer

import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle.IEvent
import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle.IState

/** What the sequencer tells the instream state machine. */
enum class InstreamEvent : IEvent { NONE, ON_START, ON_AD_SLOT_DUE, ON_AD_SLOT_COMPLETE, ON_RELEASE }

/** Where instream playback is: before the start, in the content, in an ad slot, or released. */
enum class InstreamState : IState { IDLE, CONTENT, AD_SLOT, RELEASED }

/** Koin qualifier of the sequencer's playback state. */
object SxSequencerPlaybackState
