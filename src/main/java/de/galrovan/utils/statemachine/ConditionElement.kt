/*
 * Defines the concrete parts of state machine conditions. A combo pairs a master with an optional
 * slave, a history index and an exclude flag. Groups collect combos under an ALL, ANY or NONE
 * match. A Condition pairs a starting combo with such groups and an optional action whose result
 * becomes the next state.
 */
package de.galrovan.utils.statemachine

import de.galrovan.utils.statemachine.ConditionElement.ComboElement
import de.galrovan.utils.statemachine.IConditionElement.IComboElement
import de.galrovan.utils.statemachine.IConditionElement.IConditionElementGroup
import de.galrovan.utils.statemachine.IConditionElement.IConditionElementGroup.MatchType
import de.galrovan.utils.statemachine.IConditionElement.IMaster
import de.galrovan.utils.statemachine.IConditionElement.ISlave

/**
 * Sealed, so ComboElement and Condition are its only direct subclasses; Group implements only the
 * group interface.
 */
sealed class ConditionElement : IConditionElement {

    /**
     * idx 0 checks the current state; idx n checks the state that was left n changes ago.
     */
    data class ComboElement(
        override val master: IMaster,
        override var slave: ISlave? = null,
        override var idx: Int = 0,
        override var exclude: Boolean = false
    ) : ConditionElement(), IComboElement

    /**
     * The list is mutable so that combos can be added after the group is built.
     */
    data class Group(
        override val matchType: MatchType,
        override val elements: MutableList<IComboElement> = mutableListOf()
    ) : IConditionElementGroup

    /** Runs [action] when [start] is fired (a state: entered) and every group of [items] holds. */
    data class Condition(
        val start: ComboElement,
        val items: List<IConditionElementGroup> = MatchType.entries.map { Group(it) },
        val action: (suspend ExecutorScope.() -> IComboElement?)? = null
    ) : ConditionElement() {
        // The start has no slave, so an event of this master matches whatever slave it carries.
        constructor(master: IMaster) : this(master.combo)
    }
}

/** A fresh combo of this master, without slave. */
val IMaster.combo: ComboElement get() = ComboElement(this)
