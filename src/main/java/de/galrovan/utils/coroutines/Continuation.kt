package de.galrovan.utils.coroutines

import de.galrovan.utils.coroutines.scope.DefaultCoroutineScope
import de.galrovan.utils.time.duration.IDurationEx
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout

/**
 * Coroutine Continuation.
 * Coroutine launch will be stopped until [trigger] is called
 */
class Continuation(override val timeout: IDurationEx? = null) : IContinuation {
	internal val scope = DefaultCoroutineScope()
	/**
	 * Unbuffered channel: trigger suspends until a caller is waiting in suspendUntilTrigger.
	 */
	internal val channel = Channel<Boolean>()

	/**
	 * Suspend until trigger is called or, if set, [timeout] elapses
	 */
	override suspend fun suspendUntilTrigger() {
		// When the timeout expires, this throws TimeoutCancellationException instead of returning.
		when (timeout) {
			null -> channel.receive()
			else -> withTimeout(timeout.millis) { channel.receive() }
		}
	}

	override suspend fun trigger() {
		channel.send(true)
	}
}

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
