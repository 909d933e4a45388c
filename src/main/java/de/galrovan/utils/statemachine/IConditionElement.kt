package de.galrovan.utils.statemachine

import de.galrovan.utils.statemachine.IConditionElement.IConditionElementGroup.MatchType

/** Anything a condition is built of. */
interface IConditionElement {

    /** A master with its slave (data); in a condition, an idx n > 0 looks at the state n changes ago. */
    interface IComboElement : IConditionElement {
        val master: IMaster
        var slave: ISlave?
        var idx: Int
        var exclude: Boolean
        val stateId: Any get() = master.id
        val data: ISlave? get() = slave
    }

    interface IConditionElementGroup {
        val matchType: MatchType
        val elements: MutableList<IComboElement>

        enum class MatchType { ALL, ANY, NONE }
    }

    /** What a condition starts from: an event, or a state to be entered. */
    interface IMaster : IConditionElement {
        /** Compared with [IComboElement.stateId]. */
        val id: Any get() = this

        interface ISingle : IMaster {
            interface IEvent : ISingle

            interface IState : ISingle {
                /** The state this one is a sub-state of: a condition listing the parent holds here too. */
                val parent: IState? get() = null
            }
        }
    }

    /** Data fired with an event or held by a state. */
    interface ISlave : IConditionElement {
        /**
         * Not null for a type slave, which matches any instance of it. By default the enclosing class
         * of a nested ISlave that is no instance of it (a data class's `companion object : ISlave`).
         */
        val type: Class<*>?
            get() = javaClass.enclosingClass?.takeIf { ISlave::class.java.isAssignableFrom(it) && !it.isInstance(this) }
    }
}
