/*
 * Wraps one outstream ad's Koin application. start builds it from the shared, core, observer,
 * video player and outstream modules around the given player view, options and config. It then
 * fires the ad request into the outstream state machine and returns a handle whose release goes
 * through the messenger. Each start builds its own Koin, so two ads get separate singletons.
 */
package tv.spotx.smartclientandroid.lib

import com.google.android.exoplayer2.ui.PlayerView
import de.galrovan.utils.koin.modules
import de.galrovan.utils.statemachine.combo
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.di.KoinDi
import tv.spotx.smartclientandroid.lib.di.modules.constantsModule
import tv.spotx.smartclientandroid.lib.di.modules.coreModule
import tv.spotx.smartclientandroid.lib.di.modules.coroutineScopeModule
import tv.spotx.smartclientandroid.lib.di.modules.observerModule
import tv.spotx.smartclientandroid.lib.di.modules.outstreamModule
import tv.spotx.smartclientandroid.lib.di.modules.videoPlayerModule
import tv.spotx.smartclientandroid.lib.dto.SxAdUseCase
import tv.spotx.smartclientandroid.lib.dto.SxConfiguration
import tv.spotx.smartclientandroid.lib.outstream.statemachine.LoadAdOptions
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamData
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamEvent
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamMessenger
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamStateMachine

/** An outstream ad, from [start] to [release]. */
class SxOutstream private constructor(val koin: Koin) {

    /** Takes the ad out of the player view and frees the player, the measurement session, the facade and the overlay. */
    fun release() = koin.get<OutstreamMessenger>().release()

    /**
     * The constructor is private, so instances come only from start.
     */
    companion object {
        /** Shows an ad in [playerView], requested with [options]; the overlay follows [config]. */
        fun start(
            playerView: PlayerView,
            options: LoadAdOptions,
            config: SxConfiguration = SxConfiguration(useCase = SxAdUseCase.OUTSTREAM),
        ): SxOutstream {
            // The player view goes to the video player module, and the options and config go to
            // the outstream module.
            val koin = koinApplication {
                modules(constantsModule, coroutineScopeModule, coreModule, observerModule, videoPlayerModule(playerView),
                    outstreamModule(options, config), module {
                        single { KoinDi(getKoin()) }
                        single<IKoinDi> { get<KoinDi>() }
                    })
            }.koin
            // fireAndForget does not wait, so start returns before the request is handled. The
            // request's options travel as the slave of a fresh ON_AD_REQUEST combo.
            koin.get<OutstreamStateMachine>()
                .fireAndForget(OutstreamEvent.ON_AD_REQUEST.combo.also { it.slave = OutstreamData.AdRequest(options) })
            // The handle keeps the Koin so that release can reach the same messenger.
            return SxOutstream(koin)
        }
    }
}
