/*
 * Durations held as milliseconds, with Int shorthands; 2.seconds gives 2000 ms.
 */
package de.galrovan.utils.time.duration

interface IDurationEx {
    val millis: Long
}

data class DurationEx(override val millis: Long) : IDurationEx

val Int.milliseconds: IDurationEx get() = DurationEx(toLong())

/**
 * Converts to Long before multiplying, so large Int counts do not overflow.
 */
val Int.seconds: IDurationEx get() = DurationEx(toLong() * 1000)
