/*
 * Writes a throwable's time, message and stack trace to the configured error log through launchEx
 * with errorLogMutex, placing each entry before older ones.
 */
package de.galrovan.utils.coroutines

import de.galrovan.utils.UtilsSettings
import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.misc.readString
import de.galrovan.utils.misc.writeString
import de.galrovan.utils.time.TimeEx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private val errorLogMutex = Mutex()

fun CoroutineScope.logToFile(throwable: Throwable) = launchEx(mutex = errorLogMutex) {
    UtilsSettings.ERROR_LOG_FILE()?.let {
        // The whole file is read and written back with the new entry first; a null
        // ERROR_LOG_FILE() skips logging.
        writeString(it,"${TimeEx().formatTime()}: ${this::class.java.simpleName}: ${throwable.message}\n${throwable.stackTrace.joinToString("\n")}\n\n\n" + readString(it))
    }
}
