package de.galrovan.utils.observable

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KProperty

interface IObservable<T> {
    val value: T

    /** Calls [observer] with each new value; the returned function stops it. */
    fun observe(observer: (T) -> Unit): () -> Unit
}

/** A value holder that tells its observers of each value set. */
open class Observable<T>(initial: T) : IObservable<T> {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()
    private var current = initial

    override var value: T
        get() = current
        set(value) {
            current = value
            observers.forEach { it(value) }
        }

    override fun observe(observer: (T) -> Unit): () -> Unit {
        observers += observer
        return { observers -= observer }
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
}

/**
 * An observable whose consumer steers its source: setting [value] hands the wish to [steer], and
 * the source reports what it really did with [update].
 */
class Controllable<T>(initial: T, private val steer: (T) -> Unit) : Observable<T>(initial) {
    override var value: T
        get() = super.value
        set(value) = steer(value)

    fun update(value: T) {
        super.value = value
    }
}
