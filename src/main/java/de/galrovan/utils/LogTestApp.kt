/*
 * Starts ten coroutines from a blocking main, each logging a numbered message with a LogContext
 * filter through Log.v. It also adds useRun, which runs a block on a closeable receiver and then
 * closes it.
 */
package de.galrovan.utils

import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.log.Log
import de.galrovan.utils.log.LogContext
import de.galrovan.utils.log.LogFilter.Companion.GENERIC
import de.galrovan.utils.misc.asUnit
import de.galrovan.utils.time.delay
import de.galrovan.utils.time.duration.milliseconds
import de.galrovan.utils.time.duration.seconds
import kotlinx.coroutines.runBlocking

object LogTestApp {
    /** Log Test*/
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        for (i in 0..9) {
            launchEx {
                LogContext().apply {
                    m = "das ist ein test $i"
                    f = GENERIC("foo", 1.seconds)
                }.run { Log.v(m, f) }
            }
            // The loop pauses 300 ms after each launch, so the ten launches are spread about 2.7 s
            // from first to last (nine gaps of 300 ms).
            delay(300.milliseconds)
        }
    }.asUnit()
}

/** Runs [block] with this resource as receiver and closes it afterwards. */
inline fun <T : AutoCloseable?, R> T.useRun(block: T.() -> R): R = use { it.block() }
