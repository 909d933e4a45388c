/*
 * Holds the instream state machine the sequencer drives: ON_START takes IDLE to CONTENT,
 * ON_AD_SLOT_DUE takes CONTENT to AD_SLOT, ON_AD_SLOT_COMPLETE takes AD_SLOT back to CONTENT, and
 * ON_RELEASE ends in RELEASED.
 */
package tv.spotx.smartclientandroid.lib.instream

import de.galrovan.utils.observable.Observable
import de.galrovan.utils.statemachine.IMachineExHolder
import de.galrovan.utils.statemachine.MachineEx
import de.galrovan.utils.statemachine.combo
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.dto.sequencer.InstreamEvent
import tv.spotx.smartclientandroid.lib.dto.sequencer.InstreamEvent.*
import tv.spotx.smartclientandroid.lib.dto.sequencer.InstreamState
import tv.spotx.smartclientandroid.lib.dto.sequencer.InstreamState.*

/** Follows the sequencer's events through the instream states and publishes both, on the machine's thread. */
internal class InstreamStateMachine(koinDi: IKoinDi) : IMachineExHolder, IKoinDi by koinDi {
    val stateObservable = Observable(IDLE)
    val eventObservable = Observable(NONE)

    override val machine = MachineEx(IDLE.combo) {
        // These blocks publish every event fired and every state reached, so observers also see
        // events that change no state.
        InstreamEvent.entries.forEach { event -> +event exec { eventObservable.value = event } }
        InstreamState.entries.forEach { state -> +state exec { stateObservable.value = state } }
        +ON_START + IDLE execAndSet { CONTENT }
        +ON_AD_SLOT_DUE + CONTENT execAndSet { AD_SLOT }
        +ON_AD_SLOT_COMPLETE + AD_SLOT execAndSet { CONTENT }
        +ON_RELEASE - RELEASED execAndSet { RELEASED }
    }
}
