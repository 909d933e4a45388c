/*
 * Coroutine scopes bound to the Default, Main and IO dispatchers, each with its own supervisor job
 * and a coroutine name.
 */
package de.galrovan.utils.coroutines.scope

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/** A scope on [dispatcher] whose children fail alone. */
abstract class NamedCoroutineScope(dispatcher: CoroutineDispatcher, name: String?) : CoroutineScope {
    /**
     * Each instance gets its own SupervisorJob, so scopes share no cancellation and one child's
     * failure does not cancel its siblings. Without a name, the class's simple name is used, for
     * example "IoCoroutineScope".
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + dispatcher + CoroutineName(name ?: javaClass.simpleName)
}

class DefaultCoroutineScope(name: String? = null) : NamedCoroutineScope(Dispatchers.Default, name)

class MainCoroutineScope(name: String? = null) : NamedCoroutineScope(Dispatchers.Main, name)

class IoCoroutineScope(name: String? = null) : NamedCoroutineScope(Dispatchers.IO, name)
