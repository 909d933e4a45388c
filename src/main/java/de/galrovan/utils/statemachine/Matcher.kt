package de.galrovan.utils.statemachine

import de.galrovan.utils.statemachine.ConditionElement.Condition
import de.galrovan.utils.statemachine.IConditionElement.IComboElement
import de.galrovan.utils.statemachine.IConditionElement.IConditionElementGroup.MatchType
import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle.IState
import de.galrovan.utils.statemachine.IConditionElement.ISlave

/** A transition; the machine keeps the latest ones, latest first. */
data class OnStateChanged(val from: IComboElement, val to: IComboElement)

/** What a block sees: the fired combo's slave and the current state. */
class ExecutorScope(val data: ISlave?, val state: IComboElement)

object Matcher {

    /**
     * Runs, in declaration order, the action of every condition that holds for [event] in [state];
     * the first result that is not null is the new state.
     */
    suspend fun findStateForEvent(
        event: IComboElement,
        state: IComboElement,
        previousChanges: List<OnStateChanged?>,
        conditions: Map<Long, Condition>
    ): OnStateChanged? {
        val scope = ExecutorScope(event.slave, state)
        return conditions.values.filter { it.holds(event, state, previousChanges) }
            .mapNotNull { it.action?.invoke(scope) }
            .firstOrNull()?.let { OnStateChanged(state, it) }
    }

    private fun Condition.holds(event: IComboElement, state: IComboElement, changes: List<OnStateChanged?>) =
        start.stateId == event.stateId && start.slave.matches(event.slave) && items.all { group ->
            val hits = group.elements.map { it.holds(state, changes) }
            when (group.matchType) {
                MatchType.ALL -> false !in hits
                MatchType.ANY -> hits.isEmpty() || true in hits
                MatchType.NONE -> true !in hits
            }
        }

    /** Holds if the state (or one of its parents) is this element's and its data matches the slave. */
    private fun IComboElement.holds(state: IComboElement, changes: List<OnStateChanged?>): Boolean {
        val at = if (idx > 0) changes.getOrNull(idx - 1)?.from ?: return false else state
        return generateSequence(at.master) { (it as? IState)?.parent }.any { it.id == stateId } &&
            slave.matches(at.data)
    }

    private fun ISlave?.matches(data: ISlave?) = this == null || (type?.isInstance(data) ?: (this == data))
}
