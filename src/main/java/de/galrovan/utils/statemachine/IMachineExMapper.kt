/*
 * Keeps a registry of conditions and their actions under numeric ids, and passes it to Matcher to
 * find the state for an event. Implementers supply the map and the id counter, and addCondition
 * advances that counter before each registration.
 */
package de.galrovan.utils.statemachine

import de.galrovan.utils.log.Log
import de.galrovan.utils.log.LogFilter
import de.galrovan.utils.statemachine.ConditionElement.Condition

internal interface IMachineExMapper {

    val conditions: MutableMap<Long, Condition>
    var lastId: Long

    private val newId: Long
        get() {
            // The counter is raised before it is returned, so starting from 0 the first id is 1.
            lastId++
            return lastId
        }

    /**
     * Returns the removed condition, or null if the id is not in the map.
     */
    fun removeMapping(id: Long) = conditions.remove(id)

    fun addCondition(condition: Condition, action: suspend ExecutorScope.() -> IConditionElement.IComboElement?): Long {
        val id = newId
        Log.v(
            "add condition: $id => $condition",
            LogFilter.GENERIC(disableLog = MachineEx.debugLevel == MachineEx.Companion.DebugLevel.ERROR)
        )
        conditions[id] = condition.copy(action = action)
        return id
    }

    suspend fun findStateForEvent(
        event: IConditionElement.IComboElement,
        state: IConditionElement.IComboElement,
        previousChanges: List<OnStateChanged?>
    ) = Matcher.findStateForEvent(event, state, previousChanges, conditions)

}
