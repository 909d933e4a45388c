/*
 * Declares a generic JSON serializer whose four operations are extension functions, and an inline
 * factory that implements it on JsonConverter's moshi instance. Each implementation builds a Moshi
 * adapter for T or a list type, converts, and returns null instead of throwing on any Throwable.
 * Other failures than CancellationException go to the matching error hook, then to stderr and a
 * log file depending on the UtilsSettings flags.
 */
package de.galrovan.utils.json

import com.squareup.moshi.Types
import de.galrovan.utils.UtilsSettings
import de.galrovan.utils.coroutines.logToFile
import de.galrovan.utils.coroutines.scope.DefaultCoroutineScope
import kotlinx.coroutines.CancellationException

/**
 * Because every member is an extension, calls like obj.serialize() only compile where an
 * ISerializer<T> is the receiver in scope, for example inside with(serializer) { ... }.
 */
interface ISerializer<T : Any> {

    /**
     * Serialisiert diese [T]-Instanz zu einem JSON-String.
     * Gibt `null` zurück, wenn die Serialisierung fehlschlägt.
     */
    fun T.serialize(): String?

    /**
     * Serialisiert eine Liste von [T] zu einem JSON-String.
     * Gibt `null` zurück, wenn die Serialisierung fehlschlägt.
     */
    fun List<T>.serialize(): String?

    /**
     * Deserialisiert diesen JSON-String zu einer [T]-Instanz.
     * Gibt `null` zurück, wenn die Deserialisierung fehlschlägt.
     */
    fun String.deserialize(): T?

    /**
     * Deserialisiert diesen JSON-String zu einer Liste von [T].
     * Gibt `null` zurück, wenn die Deserialisierung fehlschlägt.
     */
    fun String.deserializeList(): List<T>?
}
/**
 * T must be reified so T::class.java can be read at runtime; being inline, each call site creates
 * a fresh anonymous object.
 */
inline fun <reified T : Any> DefaultSerializer(): ISerializer<T> = object : JsonConverter(), ISerializer<T> {

    override fun T.serialize(): String? {
        try {
            return moshi.adapter(T::class.java).toJson(this)
        } catch (e: Throwable) {
            // Abbrüche werden still mit `null` quittiert
            if (e !is CancellationException) {
                toJsonError(e)
                if (UtilsSettings.PRINT_EXCEPTIONS) {
                    System.err.println("${e::class.java.simpleName}: ${e.message}")
                    e.printStackTrace()
                }
                if (UtilsSettings.LOG_EXCEPTIONS) {
                    // A new DefaultCoroutineScope is constructed for every logged failure.
                    DefaultCoroutineScope().logToFile(e)
                }
            }
            // Cancellation also ends here with null, so callers cannot tell it apart from a failed
            // conversion.
            return null
        }
    }

    override fun List<T>.serialize(): String? {
        try {
            // Only the raw List class is handed to Moshi here, so the adapter receives no element
            // type T, unlike deserializeList.
            return moshi.adapter(List::class.java).toJson(this)
        } catch (e: Throwable) {
            if (e !is CancellationException) {
                toJsonListError(e)
                if (UtilsSettings.PRINT_EXCEPTIONS) {
                    System.err.println("${e::class.java.simpleName}: ${e.message}")
                    e.printStackTrace()
                }
                if (UtilsSettings.LOG_EXCEPTIONS) {
                    DefaultCoroutineScope().logToFile(e)
                }
            }
            return null
        }
    }

    override fun String.deserialize(): T? {
        try {
            // fromJson can also yield null for the JSON literal null, so a null result does not
            // always mean an error.
            return moshi.adapter(T::class.java).fromJson(this)
        } catch (e: Throwable) {
            if (e !is CancellationException) {
                fromJsonError(e)
                if (UtilsSettings.PRINT_EXCEPTIONS) {
                    System.err.println("${e::class.java.simpleName}: ${e.message}")
                    e.printStackTrace()
                }
                if (UtilsSettings.LOG_EXCEPTIONS) {
                    DefaultCoroutineScope().logToFile(e)
                }
            }
            return null
        }
    }

    override fun String.deserializeList(): List<T>? {
        try {
            // Types.newParameterizedType builds List<T> at runtime, e.g. T = User gives
            // List<User>, letting Moshi decode each element as T.
            return moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, T::class.java)).fromJson(this)
        } catch (e: Throwable) {
            if (e !is CancellationException) {
                fromJsonListError(e)
                if (UtilsSettings.PRINT_EXCEPTIONS) {
                    System.err.println("${e::class.java.simpleName}: ${e.message}")
                    e.printStackTrace()
                }
                if (UtilsSettings.LOG_EXCEPTIONS) {
                    DefaultCoroutineScope().logToFile(e)
                }
            }
            return null
        }
    }
}
