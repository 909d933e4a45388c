/*
 * Provides one shared instance each of the main, default and IO coroutine scopes as Koin
 * singletons, told apart by their distinct types.
 */
package tv.spotx.smartclientandroid.lib.di.modules

import de.galrovan.utils.coroutines.scope.DefaultCoroutineScope
import de.galrovan.utils.coroutines.scope.IoCoroutineScope
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import org.koin.dsl.module
import tv.spotx.smartclientandroid.lib.utils.getName

val coroutineScopeModule = module {
    // Here this is the Koin scope running the definition, so all three scopes get a name built
    // from the same class.
    single { MainCoroutineScope(this::class.getName()) }
    single { DefaultCoroutineScope(this::class.getName()) }
    single { IoCoroutineScope(this::class.getName()) }
}
