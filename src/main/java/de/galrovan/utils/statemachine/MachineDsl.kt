package de.galrovan.utils.statemachine

import de.galrovan.utils.statemachine.ConditionElement.ComboElement
import de.galrovan.utils.statemachine.ConditionElement.Condition
import de.galrovan.utils.statemachine.IConditionElement.IComboElement
import de.galrovan.utils.statemachine.IConditionElement.IConditionElementGroup.MatchType
import de.galrovan.utils.statemachine.IConditionElement.IMaster
import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle
import de.galrovan.utils.statemachine.IConditionElement.ISlave

/**
 * use to declare States, Events and condition for state change
 */
abstract class MachineDsl : IMachineEx {

    /**
     * in machineEX this is an event
     */
    override fun event() = super<IMachineEx>.event()

    /**
     * in machineEX this is an state
     */
    override fun state() = super<IMachineEx>.state()

    fun on(master: IMaster): Condition = +master

    operator fun IMaster.unaryPlus(): Condition = Condition(this)

    operator fun Condition.plus(other: IMaster) = this.plus(other.combo)

    /**
     * the combo needs to have either no idx or a single 1
     */
    operator fun Condition.plus(other: IComboElement): Condition {
        // An idx above 0 goes into the ALL group, otherwise into the ANY group. first throws
        // NoSuchElementException if the condition has no such group.
        val group = items.first {
            if (other.idx > 0) it.matchType == MatchType.ALL
            else it.matchType == MatchType.ANY
        }
        group.elements += other
        return this
    }

    operator fun Condition.minus(other: IMaster) = this.minus(other.combo)

    /**
     * the combo needs to have a single 1
     */
    operator fun Condition.minus(other: IComboElement): Condition {
        //only possible if None
        items.first { it.matchType == MatchType.NONE }.let {
            // The passed combo itself is flagged as excluded, so reusing it elsewhere carries the
            // flag along.
            other.exclude = true
            it.elements += other
        }
        return this
    }

    operator fun ISingle.times(slave: ISlave?): ComboElement {
        // Sets the slave on the combo and returns that same combo.
        return this.combo.also { it.slave = slave }
    }

    operator fun IComboElement.times(slave: ISlave?): IComboElement {
        this.slave = slave
        return this
    }

    operator fun Condition.times(slave: ISlave?): Condition {
        // Only the start combo receives the slave.
        start.slave = slave
        return this
    }

    /**
     * the first combo
     */
    operator fun IMaster.get(idx: Int) = this.combo.get(idx)

    /**
     * the first combo
     * needs to be higher than 0
     */
    operator fun IComboElement.get(idx: Int) = this.also {
        // Overwrites idx on this same combo rather than creating a new one.
        this.idx = idx
    }

    /**
     * execution is suspendable
     * any result returned will be considered
     */
    suspend fun Condition.set(state: ISingle.IState) = execAndSet { state }

    suspend fun Condition.set(state: IComboElement) = execAndSet { state }

    /**
     * execution can be suspended even forever
     */
    suspend infix fun Condition.exec(block: suspend ExecutorScope.() -> Unit) = execAndSet {
        block()
        // Returning null means exec never causes a state change.
        null
    }

    suspend infix fun <T : IConditionElement?> Condition.execAndSet(block: suspend ExecutorScope.() -> T) {
        mapper.addCondition(this) {
            // A state becomes its combo, and a combo passes through as is. Anything else,
            // including null, yields null, meaning no transition.
            when (val element = block()) {
                is ISingle.IState -> element.combo
                is IComboElement -> element
                else -> null
            }
        }
    }

    /**
     * fires an event in a coroutine
     */
    override fun fireAndForget(combo: IComboElement) {
        fire.event(combo)
    }

    /**
     * fires an event and suspends until it was handled
     */
    override suspend fun fire(combo: IComboElement) {
        fire.eventSync(combo)
    }

}
