/*
 * Builds a StoredPropertyDelegate for properties owned by an IStoreContext. By default it
 * serializes values as JSON by passing each call on to JsonConverter's toJson, fromJson and
 * fromJsonList.
 */
package de.galrovan.utils.delegates.store

import de.galrovan.utils.delegates.IOnChangedScope
import de.galrovan.utils.json.ISerializer
import de.galrovan.utils.json.JsonConverter

import kotlin.properties.ReadWriteProperty

inline fun <reified P : IStoreContext, reified T : Any> StoredProperty(
    initial: T,
    serializer: ISerializer<T> = object : JsonConverter(), ISerializer<T> {
        // The delegate only calls the list forms; these single-value forms complete the interface.
        override fun T.serialize(): String? = toJson()
        override fun List<T>.serialize(): String? = toJson()
        override fun String.deserialize(): T? = fromJson()
        override fun String.deserializeList(): List<T>? = fromJsonList()
    },
    noinline onChange: IOnChangedScope<*, T>.(T) -> Unit = {}
): ReadWriteProperty<P, T> = StoredPropertyDelegate<P, T>(serializer, initial, onChange)
