/*
 * Runs blocks under coroutine mutexes, running them unlocked when the mutex is null or bypass is
 * set, creating per-key mutexes on demand, or holding several at once.
 */
package de.galrovan.utils.coroutines

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The named argument action matches only the library Mutex.withLock, so this does not call itself
 * again.
 */
suspend inline fun <T> Mutex?.withLock(block: () -> T): T = if (this == null) block() else withLock(action = block)

suspend inline fun <K, R> ConcurrentHashMap<K, Mutex>.withLock(key: K, bypass: Boolean = false, block: () -> R) =
    if (bypass) block()
    else getOrPut(key) { Mutex() }.withLock { block() }

suspend inline fun Iterable<Mutex>.withLock(function: () -> Unit) {
    val locked = mutableListOf<Mutex>()
    try {
        // Only mutexes that were actually locked are recorded, so if a lock call fails partway,
        // finally releases just those.
        forEach { it.lock(); locked += it }
        function()
    } finally {
        locked.forEach { it.unlock() }
    }
}


/**
 * this will run [block] if receiver is null. otherwise it will lock the [Mutex]
 */
suspend inline fun <T> Mutex?.withLockOrDirect(block: () -> T): T {
    return if (this == null) {
        block()
    } else this.withLock {
        block()
    }
}
