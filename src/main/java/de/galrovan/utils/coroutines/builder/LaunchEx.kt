package de.galrovan.utils.coroutines.builder

import de.galrovan.utils.UtilsSettings
import de.galrovan.utils.coroutines.logToFile
import de.galrovan.utils.coroutines.scope.DefaultCoroutineScope
import de.galrovan.utils.coroutines.withLock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Launches [block], holding [mutex] around it if given. A failure other than a cancellation is
 * printed and logged to file as [UtilsSettings] says, and does not reach the parent.
 */
fun CoroutineScope.launchEx(mutex: Mutex? = null, block: suspend CoroutineScope.() -> Unit): Job = launch {
    try {
        mutex.withLock { block() }
    } catch (throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
        if (UtilsSettings.PRINT_EXCEPTIONS) {
            System.err.println("${throwable.javaClass.simpleName}: ${throwable.message}")
            throwable.printStackTrace()
        }
        if (UtilsSettings.LOG_EXCEPTIONS) DefaultCoroutineScope().logToFile(throwable)
    }
}
