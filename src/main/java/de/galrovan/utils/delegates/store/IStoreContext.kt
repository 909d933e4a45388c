/*
 * Each property is stored as text in a file whose path is the context key joined directly to the
 * property name.
 */
package de.galrovan.utils.delegates.store

import java.io.File

interface IStoreContext {
    val String.contentEntity: IContentEntity get() = FileEntity(File(this))
    val key: String
    /**
     * No separator is added, so key "cfg/" with property "volume" gives the path "cfg/volume".
     */
    fun key(contextKey: String, propertyKey: String) = contextKey + propertyKey

    fun readValue(propertyName: String): String = key(key, propertyName).contentEntity.read()

    fun storeValue(propertyName: String, v: String) = key(key, propertyName).contentEntity.write(v)
}
