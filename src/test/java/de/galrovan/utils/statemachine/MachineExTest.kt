/*
 * Tests the MachineEx rule DSL on a small machine of enum events and states. Each test fires a run
 * of event combos and checks the master state that results. JUnit makes a new instance per test,
 * so the machine starts at IDLE and the log and gate start empty every time.
 */
package de.galrovan.utils.statemachine

import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle.IEvent
import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle.IState
import de.galrovan.utils.statemachine.IConditionElement.ISlave
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

enum class Ev : IEvent { GO, PLAY, TAP, RESET, STOP, NOTE, BACK, WAIT }

enum class St : IState {
    IDLE, READY, DONE;

    enum class ACTIVE : IState {
        PLAYING, PAUSED;

        /**
         * ACTIVE's companion stands for the whole group. The TAP rule on St.ACTIVE therefore
         * matches while the state is PLAYING.
         */
        override val parent: IState get() = Companion

        companion object : IState
    }
}

data class Num(val value: Int) : ISlave {
    /**
     * The companion matches any Num data, while a Num instance matches only equal data: GO takes
     * Num(7), but TAP needs Num(2).
     */
    companion object : ISlave
}

/**
 * Builds an event combo that carries Num(n) as its data, so Ev.GO * 7 fires GO with Num(7).
 */
private operator fun IEvent.times(n: Int) = combo.also { it.slave = Num(n) }

class MachineExTest {
    private val log = mutableListOf<String>()
    private val gate = CompletableDeferred<Unit>()
    /**
     * The tests show how rules behave. + lists states where a rule holds and - a state where it
     * does not. execAndSet returns the next state and exec keeps the current one. A rule made from
     * a state alone runs on entering that state; DONE's rule moves straight on to READY.
     */
    private val machine = MachineEx(St.IDLE.combo) {
        +Ev.GO * Num + St.IDLE execAndSet { St.READY }
        +Ev.PLAY * Num + St.READY + St.DONE execAndSet { St.ACTIVE.PLAYING * data }
        +Ev.TAP * Num(2) + St.ACTIVE execAndSet { St.ACTIVE.PAUSED }
        +Ev.RESET + St.ACTIVE.PLAYING * Num(1) execAndSet { St.IDLE }
        +Ev.STOP - St.ACTIVE.PAUSED execAndSet { St.DONE }
        +Ev.NOTE exec { log += "note ${state.stateId} ${state.data}" }
        +Ev.BACK + St.READY[1] execAndSet { St.IDLE }
        +Ev.WAIT execAndSet { gate.await(); St.READY }
        +St.DONE execAndSet { log += "done"; St.READY }
    }

    private fun run(vararg combos: IConditionElement.IComboElement, expected: IState) = runBlocking {
        combos.forEach { machine.fire(it) }
        assertEquals(expected, machine.currentState.master)
    }

    @Test
    fun typeSlaveMatchesAnyDataOfItsTypeOnly() {
        run(Ev.GO.combo, expected = St.IDLE)
        run(Ev.GO * 7, expected = St.READY)
    }

    @Test
    fun instanceSlaveMatchesEqualDataOnly() {
        run(Ev.GO * 1, Ev.PLAY * 1, Ev.TAP * 3, expected = St.ACTIVE.PLAYING)
        run(Ev.TAP * 2, expected = St.ACTIVE.PAUSED)
    }

    @Test
    fun conditionHoldsInListedStatesOnly() {
        run(Ev.PLAY * 1, expected = St.IDLE)
        run(Ev.STOP.combo, Ev.PLAY * 1, expected = St.ACTIVE.PLAYING)
    }

    @Test
    fun listedStateWithSlaveMatchesStateData() {
        // PLAY * 5 stores Num(5) as the state's data. RESET wants PLAYING with Num(1), so it stays
        // unmatched until the data is Num(1).
        run(Ev.GO * 1, Ev.PLAY * 5, Ev.RESET.combo, expected = St.ACTIVE.PLAYING)
        run(Ev.STOP.combo, Ev.PLAY * 1, Ev.RESET.combo, expected = St.IDLE)
    }

    @Test
    fun excludedStateBlocksCondition() {
        run(Ev.GO * 1, Ev.PLAY * 1, Ev.TAP * 2, Ev.STOP.combo, expected = St.ACTIVE.PAUSED)
    }

    @Test
    fun enterStateBlockRunsAndChains() {
        run(Ev.STOP.combo, expected = St.READY)
        assertEquals(listOf("done"), log)
    }

    @Test
    fun nullResultKeepsState() {
        run(Ev.GO * 1, Ev.PLAY * 2, Ev.NOTE.combo, expected = St.ACTIVE.PLAYING)
        assertEquals(listOf("note PLAYING Num(value=2)"), log)
    }

    @Test
    fun indexedStateIsThePreviousOne() {
        // READY[1] holds when the state before the current one was READY. After GO the earlier
        // state is IDLE, so BACK does nothing. After PLAY the earlier state is READY, so BACK
        // returns to IDLE.
        run(Ev.GO * 1, Ev.BACK.combo, expected = St.READY)
        run(Ev.PLAY * 1, Ev.BACK.combo, expected = St.IDLE)
    }

    /**
     * The timeout turns a WAIT handler that never resumes into a failure instead of a hang.
     */
    @Test(timeout = 5000)
    fun fireAndForgetReturnsAtOnceWhileFireWaits() {
        machine.fireAndForget(Ev.WAIT.combo)
        assertEquals(St.IDLE, machine.currentState.master)
        gate.complete(Unit)
        run(Ev.NOTE.combo, expected = St.READY)
    }

    @Test
    fun holderForwardsToMachine() = runBlocking {
        val holder = object : IMachineExHolder {
            override val machine = this@MachineExTest.machine
        }
        // GO must be handled before the awaited PLAY, or PLAY would find IDLE and not match.
        holder.fireAndForget(Ev.GO * 1)
        holder.fire(Ev.PLAY * 2)
        assertEquals(St.ACTIVE.PLAYING, machine.currentState.master)
    }
}
