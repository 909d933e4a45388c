package de.galrovan.utils.log

import de.galrovan.utils.android.LogTimestampFormatter
import de.galrovan.utils.time.DateFormat
import de.galrovan.utils.time.duration.IDurationEx
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/** Prints each message as a line with its timestamp and level, unless its [LogFilter] drops it. */
object Log {
    fun v(message: String, filter: LogFilter? = null) = print("V", message, filter)

    fun d(message: String, filter: LogFilter? = null) = print("D", message, filter)

    fun i(message: String, filter: LogFilter? = null) = print("I", message, filter)

    private fun print(level: String, message: String, filter: LogFilter?) {
        if (filter?.allows() == false) return
        val time = LogTimestampFormatter(DateFormat.DATE_TIME, System.currentTimeMillis(), TimeZone.getDefault())
        println("$time $level: $message")
    }
}

/** Lets one message of [key] through per [interval] (all of them without one); [disableLog] drops all. */
class LogFilter(val key: String, val interval: IDurationEx?, val disableLog: Boolean) {

    internal fun allows(): Boolean {
        if (disableLog) return false
        if (interval == null) return true
        val now = System.currentTimeMillis()
        var allowed = false
        lastPrinted.compute(key) { _, last ->
            if (last == null || now - last >= interval.millis) now.also { allowed = true } else last
        }
        return allowed
    }

    companion object {
        private val lastPrinted = ConcurrentHashMap<String, Long>()

        fun GENERIC(key: String = "", interval: IDurationEx? = null, disableLog: Boolean = false) =
            LogFilter(key, interval, disableLog)
    }
}

/** A message and its filter, to be set up together before logging. */
class LogContext {
    var m: String = ""
    var f: LogFilter? = null
}
