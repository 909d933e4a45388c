/*
 * Forwards suspending and fire-and-forget event firing to the machine that an implementer
 * supplies.
 */
package de.galrovan.utils.statemachine

interface IMachineExHolder {

    val machine : IMachineEx

    suspend fun fire(combo: IConditionElement.IComboElement) {
        machine.fire(combo)
    }

    fun fireAndForget(combo: IConditionElement.IComboElement) {
        machine.fireAndForget(combo)
    }

}
