package de.galrovan.utils.statemachine

import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.DefaultCoroutineScope
import de.galrovan.utils.log.Log
import de.galrovan.utils.log.LogFilter
import de.galrovan.utils.statemachine.ConditionElement.Condition
import de.galrovan.utils.statemachine.IConditionElement.IComboElement
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith

/**
 * Runs [block] to declare its conditions, then handles fired combos one at a time, starting in
 * [initial]. A failing block fails the [fire] that fired its combo; after [fireAndForget] it is logged.
 * A block must not [fire] into its own machine, which would wait for itself: [fireAndForget] instead.
 */
class MachineEx(initial: IComboElement, block: suspend MachineDsl.() -> Unit) : MachineDsl() {

    @Volatile
    var currentState: IComboElement = initial
        private set

    private val history = mutableListOf<OnStateChanged>()
    private val scope = DefaultCoroutineScope("MachineEx")
    private val channel = Channel<Pair<IComboElement, CompletableDeferred<Unit>>>(Channel.UNLIMITED)

    internal val mapper: IMachineExMapper = object : IMachineExMapper {
        override val conditions = mutableMapOf<Long, Condition>()
        override var lastId = 0L
    }

    override val fire = object : IMachineEx.IFire {
        override fun event(combo: IComboElement) {
            val done = send(combo)
            scope.launchEx { done.await() }
        }

        override suspend fun eventSync(combo: IComboElement) = send(combo).await()
    }

    init {
        scope.launchEx {
            block()
            for ((combo, done) in channel) done.completeWith(runCatching { handle(combo) })
        }
    }

    private fun send(combo: IComboElement) = CompletableDeferred<Unit>().also { channel.trySend(combo to it) }

    /** Each new state is handled as a fired combo too, so its enter conditions run and may chain. */
    private suspend fun handle(combo: IComboElement) {
        var change = mapper.findStateForEvent(combo, currentState, history)
        while (change != null) {
            Log.v("state: ${change.from} -> ${change.to}", LogFilter.GENERIC(disableLog = debugLevel == DebugLevel.ERROR))
            currentState = change.to
            history.add(0, change)
            if (history.size > HISTORY) history.removeAt(HISTORY)
            change = mapper.findStateForEvent(change.to, currentState, history)
        }
    }

    companion object {
        private const val HISTORY = 8

        /** ERROR keeps the machine's verbose lines out of the log. */
        var debugLevel = DebugLevel.VERBOSE

        enum class DebugLevel { VERBOSE, ERROR }
    }
}
