/*
 * Builds the Koin module for instream ad playback from InstreamParams and exposes the params,
 * config, ad slots, surface and overlay as singletons. A video player wrapper is taken from the
 * params or built around the player delegate. The sequencer, player delegate and state machine are
 * then resolved from these definitions, and the core and observer modules are added to the
 * receiving application.
 */
package tv.spotx.smartclientandroid.lib.di.modules

import de.galrovan.utils.koin.modules
import de.galrovan.utils.observable.Observable

import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

import tv.spotx.smartclientandroid.lib.SxSequencer
import tv.spotx.smartclientandroid.lib.dto.SxAdUseCase
import tv.spotx.smartclientandroid.lib.dto.sequencer.SxSequencerPlaybackState
import tv.spotx.smartclientandroid.lib.instream.InstreamPlayerDelegate
import tv.spotx.smartclientandroid.lib.instream.InstreamStateMachine
import tv.spotx.smartclientandroid.lib.instream.SequencerVideoPlayerWrapper
import tv.spotx.smartclientandroid.lib.smartcorefacade.SxAdSlotDelegate
import tv.spotx.smartclientandroid.lib.video_player.IInstreamVideoPlayerWrapper
import tv.spotx.smartclientandroid.lib.video_player.IVideoPlayerWrapper
import tv.spotx.smartclientandroid.lib.video_player.PlaybackState

fun KoinApplication.instreamModule(
    params: InstreamParams
): Module {
    return module {

        // The check runs while the module is being built, so invalid params fail at setup instead
        // of at first injection.
        if (params.playerDelegate == null && params.playerWrapper == null) {
            throw IllegalArgumentException("One of playerWrapper or playerDelegate has to be defined.")
        }

        single { SxAdUseCase.INSTREAM }

        single { params }
        single { params.config }
        single { params.adSlots }

        // A supplied wrapper takes precedence; the delegate's !! cannot fail because the check
        // above guarantees one is set.
        single<IInstreamVideoPlayerWrapper> {
            params.playerWrapper
                ?: SequencerVideoPlayerWrapper(params.playerDelegate!!, get())
        }

        // Both interfaces resolve to one shared instance.
        single<IVideoPlayerWrapper> { get<IInstreamVideoPlayerWrapper>() }

        single { params.surface }
        single { params.overlay }

        single { SxSequencer(get()) }

        single { InstreamPlayerDelegate(get()) }

        single<SxAdSlotDelegate> { get<InstreamPlayerDelegate>() }

        // The qualifier keeps this observable apart from any other Observable<PlaybackState>
        // binding.
        single<Observable<PlaybackState>>(TypeQualifier(SxSequencerPlaybackState::class)) {
            get<SxSequencer>().playbackStateObservable
        }

        // Registers the shared core and observer modules on the application
        this@instreamModule.modules(coreModule, observerModule, observerInstreamModule)

        single { InstreamStateMachine(get()) }
    }
}
