/*
 * Builds the Koin module for one outstream ad, with single instances of the use case, the
 * configuration, the wrapper over the player view, its messenger and the state machine. The
 * wrapper and the messenger reach each other only when needed: the messenger gets the wrapper
 * lazily, and the wrapper's end callback looks up the messenger each time it runs.
 */
package tv.spotx.smartclientandroid.lib.di.modules

import android.content.Context
import android.widget.Button
import com.google.android.exoplayer2.ui.PlayerView
import org.koin.core.module.Module
import org.koin.dsl.module
import tv.spotx.smartclientandroid.lib.dto.SxAdUseCase
import tv.spotx.smartclientandroid.lib.dto.SxConfiguration
import tv.spotx.smartclientandroid.lib.outstream.statemachine.LoadAdOptions
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamMessenger
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamStateMachine
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamWrapper
import tv.spotx.smartclientandroid.lib.utils.toGone

/** The outstream ad in [PlayerView], requested with [options]; goes with coreModule, observerModule and videoPlayerModule. */
fun outstreamModule(options: LoadAdOptions, config: SxConfiguration): Module = module {
    single { SxAdUseCase.OUTSTREAM }
    single { config }
    single {
        // The play button starts gone; the messenger adds it to the frame and shows it when the
        // media pauses.
        OutstreamWrapper(get<PlayerView>(), Button(get<Context>()).apply { toGone() }, options) {
            get<OutstreamMessenger>().onAdEnded()
        }
    }
    single { OutstreamMessenger(get()) }
    single { OutstreamStateMachine(get(), get()) }
}
