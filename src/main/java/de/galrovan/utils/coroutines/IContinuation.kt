package de.galrovan.utils.coroutines

import de.galrovan.utils.time.duration.IDurationEx

interface IContinuation {
    val timeout: IDurationEx?

    suspend fun suspendUntilTrigger()

    suspend fun trigger()
}

/** Exit code, standard output and standard error of a finished command. */
data class CommandOutput(val exit: Int, val out: String?, val err: String?)
