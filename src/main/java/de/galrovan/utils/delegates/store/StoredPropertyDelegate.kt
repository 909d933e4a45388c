/*
 * Makes a property persistent. setValue wraps the value in a one-element list, serializes it and
 * stores it under the property name, then assigns internalValue, which is backed by OnChanged2
 * with onChange. getValue reads the store on every call instead of using internalValue, and
 * returns initial when deserializing gives null.
 */
package de.galrovan.utils.delegates.store

import de.galrovan.utils.delegates.IOnChangedScope
import de.galrovan.utils.delegates.OnChanged2
import de.galrovan.utils.json.ISerializer
import de.galrovan.utils.misc.asUnit

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class StoredPropertyDelegate<P : IStoreContext, T : Any>(
    private val serializer: ISerializer<T>,
    private val initial: T,
    private val onChange: IOnChangedScope<*, T>.(T) -> Unit
) :
    ReadWriteProperty<P, T> {

    private var internalValue by OnChanged2(initial, onChange = onChange)

    // Values are stored as single-element JSON lists.
    override fun getValue(thisRef: P, property: KProperty<*>): T =
        with(serializer) { thisRef.readValue(property.name).deserializeList() }?.first() ?: initial

    override fun setValue(thisRef: P, property: KProperty<*>, value: T) {
        // If serializing returns null, nothing is stored and internalValue keeps its old value.
        with(serializer) { listOf(value).serialize() }?.let {
            thisRef.storeValue(property.name, it)
            internalValue = value
        }.asUnit()
    }
}
