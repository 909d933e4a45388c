package de.galrovan.utils.delegates

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** What an onChange block sees besides the new value. */
interface IOnChangedScope<R, T> {
    val thisRef: R
    val old: T
}

/** A property that calls [onChange] whenever a value different from the current one is set. */
class OnChanged2<R, T>(
    initial: T,
    private val onChange: IOnChangedScope<R, T>.(T) -> Unit
) : ReadWriteProperty<R, T> {
    private var current = initial

    override fun getValue(thisRef: R, property: KProperty<*>): T = current

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val old = current
        current = value
        if (old != value) object : IOnChangedScope<R, T> {
            override val thisRef = thisRef
            override val old = old
        }.onChange(value)
    }
}
