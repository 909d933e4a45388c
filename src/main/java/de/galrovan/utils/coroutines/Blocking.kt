package de.galrovan.utils.coroutines

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Threadpool for native Blocking
 */
internal val threadPool: ExecutorService = Executors.newFixedThreadPool(4)

/** Use function execution in coroutine without Dispatchers.default.parallelism etc*/
internal suspend inline fun <T> executeNativeBlocking(crossinline block: () -> T): T = suspendCancellableCoroutine { cont ->
    threadPool.execute { cont.resumeWith(runCatching { block() }) }
}
