/*
 * Formats an epoch-millisecond time with a DateFormat's pattern in the given time zone.
 */
package de.galrovan.utils.android

import de.galrovan.utils.time.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

internal object LogTimestampFormatter : (DateFormat, Long, TimeZone) -> String {
    override fun invoke(format: DateFormat, time: Long, local: TimeZone): String {
        // Each call builds its own SimpleDateFormat, so no instance is shared between threads.
        return SimpleDateFormat(format.pattern).apply { timeZone = local }.format(Date(time))
    }
}
