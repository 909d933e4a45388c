/*
 * Converts values to and from JSON strings through one Moshi instance that is built once, in the
 * constructor. The caller's adapters are registered first, then a Pair<String, String> adapter,
 * then reflective Kotlin support. The inline reified extension helpers look up an adapter on that
 * instance and return null instead of throwing. On any failure other than cancellation, each
 * helper calls its matching overridable hook, then prints or logs the error depending on
 * UtilsSettings flags. Subclasses react to failures by overriding the four empty hooks.
 */
package de.galrovan.utils.json

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import de.galrovan.utils.UtilsSettings
import de.galrovan.utils.coroutines.logToFile
import de.galrovan.utils.coroutines.scope.DefaultCoroutineScope
import de.galrovan.utils.misc.asUnit
import java.util.concurrent.CancellationException

open class JsonConverter(vararg adapter: JsonAdapter<*>) {
    val moshi: Moshi

    init {
        // Moshi tries registrations in the order they were added, so the caller's adapters take
        // precedence over the Pair adapter, and KotlinJsonAdapterFactory, added last, acts as the
        // fallback.
        moshi = Moshi.Builder().apply {
            adapter.forEach { add(it) }
            add(object : JsonAdapter<Pair<String, String>>() {
                @FromJson
                override fun fromJson(reader: JsonReader): Pair<String, String> {
                    reader.beginObject()
                    // Field names are read and discarded, so the pair is taken by position:
                    // {"a":"x","b":"y"} yields "x" to "y". An object without exactly two string
                    // members makes one of these reader calls throw.
                    reader.nextName()
                    val first = reader.nextString()
                    reader.nextName()
                    val second = reader.nextString()
                    reader.endObject()
                    return first to second
                }

                @ToJson
                override fun toJson(writer: JsonWriter, value: Pair<String, String>?) {
                    // A null pair writes nothing at all.
                    value?.let {
                        writer.beginObject()
                        writer.name("first").value(it.first)
                        writer.name("second").value(it.second)
                        writer.endObject()
                    }.asUnit()
                }
            })
            add(KotlinJsonAdapterFactory())
        }.build()
    }

    inline fun <reified T : Any> T.toJson(): String? {
        return try {
            // Because T is reified, the class of the receiver's static type is used to look up the
            // adapter, and any exception ends in the catch with a null result.
            moshi.adapter(T::class.java).toJson(this)
        } catch (throwable: Throwable) {
            // cancellations are swallowed silently, everything else is reported
            if (throwable !is CancellationException) {
                // The hook runs before printing and logging, so a subclass sees the error even
                // when both flags are off.
                toJsonError(throwable)
                if (UtilsSettings.PRINT_EXCEPTIONS) {
                    System.err.println("${throwable.javaClass.simpleName}: ${throwable.message}")
                    throwable.printStackTrace()
                }
                if (UtilsSettings.LOG_EXCEPTIONS) DefaultCoroutineScope().logToFile(throwable)
            }
            null
        }
    }

    inline fun <T, reified L : List<T>> L.toJson(): String? {
        return try {
            // The adapter is looked up by L's class alone, so no element type is passed to Moshi
            // here, unlike in fromJsonList.
            moshi.adapter(L::class.java).toJson(this)
        } catch (throwable: Throwable) {
            if (throwable !is CancellationException) {
                toJsonListError(throwable)
                if (UtilsSettings.PRINT_EXCEPTIONS) {
                    System.err.println("${throwable.javaClass.simpleName}: ${throwable.message}")
                    throwable.printStackTrace()
                }
                if (UtilsSettings.LOG_EXCEPTIONS) DefaultCoroutineScope().logToFile(throwable)
            }
            null
        }
    }

    inline fun <reified T : Any> String.fromJson(): T? {
        return try {
            moshi.adapter(T::class.java).fromJson(this)
        } catch (throwable: Throwable) {
            if (throwable !is CancellationException) {
                fromJsonError(throwable)
                if (UtilsSettings.PRINT_EXCEPTIONS) {
                    System.err.println("${throwable.javaClass.simpleName}: ${throwable.message}")
                    throwable.printStackTrace()
                }
                if (UtilsSettings.LOG_EXCEPTIONS) DefaultCoroutineScope().logToFile(throwable)
            }
            null
        }
    }

    inline fun <reified T, reified L : List<T>> String.fromJsonList(): List<T>? {
        return try {
            // Wraps T in a parameterized List type so Moshi knows the element type; for example, T
            // = String gives List<String>.
            moshi.adapter<L>(Types.newParameterizedType(List::class.java, T::class.java)).fromJson(this)
        } catch (throwable: Throwable) {
            if (throwable !is CancellationException) {
                fromJsonListError(throwable)
                if (UtilsSettings.PRINT_EXCEPTIONS) {
                    System.err.println("${throwable.javaClass.simpleName}: ${throwable.message}")
                    throwable.printStackTrace()
                }
                if (UtilsSettings.LOG_EXCEPTIONS) DefaultCoroutineScope().logToFile(throwable)
            }
            null
        }
    }

    /**
     * The four hooks do nothing by default, so a failure only yields null unless a subclass
     * overrides them.
     */
    open fun toJsonError(throwable: Throwable) {}

    open fun toJsonListError(throwable: Throwable) {}

    open fun fromJsonError(throwable: Throwable) {}

    open fun fromJsonListError(throwable: Throwable) {}
}
