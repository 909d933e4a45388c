package de.galrovan.utils.coroutines

import de.galrovan.utils.time.duration.IDurationEx
import kotlinx.coroutines.withTimeout

/**
 * A null timeout means no limit; otherwise the block is cancelled after timeout.millis.
 */
suspend inline fun withTimeout(timeout: IDurationEx?, crossinline block: suspend () -> Unit) {
    if (timeout != null)
        withTimeout(timeout.millis) {
            block()
        }
    else
        block()
}
