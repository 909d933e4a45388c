package de.galrovan.utils.statemachine

import de.galrovan.utils.statemachine.IConditionElement.IComboElement
import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle

interface IMachineEx {

    /** Hands fired combos to the machine, which handles them one at a time in firing order. */
    interface IFire {
        fun event(combo: IComboElement)

        suspend fun eventSync(combo: IComboElement)
    }

    val fire: IFire

    /** A new event master. */
    fun event(): ISingle.IEvent = object : ISingle.IEvent {}

    /** A new state master. */
    fun state(): ISingle.IState = object : ISingle.IState {}

    fun fireAndForget(combo: IComboElement)

    suspend fun fire(combo: IComboElement)
}

/** The engine's conditions: IMachineExMapper is internal, so no member of IMachineEx can have its type. */
internal val IMachineEx.mapper: IMachineExMapper get() = (this as MachineEx).mapper
