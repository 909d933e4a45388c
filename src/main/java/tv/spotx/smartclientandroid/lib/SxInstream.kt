/*
 * Starts instream ads by building a separate Koin application for each call, from the constants,
 * coroutine scope and instream modules, plus a KoinDi wrapper bound as IKoinDi. It then takes the
 * controller, the ad-slot delegate and the sequencer from that Koin, wires them together and
 * starts them in a fixed order.
 */
package tv.spotx.smartclientandroid.lib

import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.koin.modules
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.di.KoinDi
import tv.spotx.smartclientandroid.lib.di.modules.InstreamParams
import tv.spotx.smartclientandroid.lib.di.modules.constantsModule
import tv.spotx.smartclientandroid.lib.di.modules.coroutineScopeModule
import tv.spotx.smartclientandroid.lib.di.modules.instreamModule
import tv.spotx.smartclientandroid.lib.smartcorefacade.SxAdSlotDelegate

/** Instream ads in the app's content. */
object SxInstream {
    /**
     * Starts playing [params]' ad slots, on the main thread; the returned controller's release()
     * ends it. Params with neither player throw IllegalArgumentException.
     */
    fun start(params: InstreamParams): SxAdSlotController {
        val koin = koinApplication {
            // Both bindings are singles, so every IKoinDi lookup gets the same wrapper around this
            // Koin.
            modules(constantsModule, coroutineScopeModule, instreamModule(params), module {
                single { KoinDi(getKoin()) }
                single<IKoinDi> { get<KoinDi>() }
            })
        }.koin
        // The controller and the delegate are created now, before the sequencer starts.
        val controller = koin.get<SxAdSlotController>()
        val delegate = koin.get<SxAdSlotDelegate>()
        // The controller is handed to the delegate in a coroutine on the main scope, not inline,
        // and launchEx keeps any failure there from reaching the caller.
        koin.get<MainCoroutineScope>().launchEx { delegate.onControllerAvailable(controller) }
        // The overlay container is set up before the sequencer starts.
        delegate.initializeOverlayContainer()
        // The sequencer starts last, once the delegate and its overlay exist.
        koin.get<SxSequencer>().start()
        return controller
    }
}
