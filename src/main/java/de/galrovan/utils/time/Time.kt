/*
 * Formats epoch-millisecond times through the log timestamp formatter in the default time zone,
 * and suspends for an IDurationEx.
 */
package de.galrovan.utils.time

import de.galrovan.utils.android.LogTimestampFormatter
import de.galrovan.utils.time.duration.IDurationEx
import java.util.TimeZone

/**
 * Date, then time to milliseconds; Log uses this pattern for its line stamps.
 */
enum class DateFormat(val pattern: String) {
    DATE_TIME("yyyy-MM-dd HH:mm:ss.SSS")
}

/** A point in time, in epoch milliseconds. */
class TimeEx(val millis: Long = System.currentTimeMillis()) {
    /**
     * Uses the default time zone as it is when called.
     */
    fun formatTime(format: DateFormat = DateFormat.DATE_TIME) =
        LogTimestampFormatter(format, millis, TimeZone.getDefault())
}

/**
 * Suspends for the duration's milliseconds.
 */
suspend fun delay(duration: IDurationEx) = kotlinx.coroutines.delay(duration.millis)
