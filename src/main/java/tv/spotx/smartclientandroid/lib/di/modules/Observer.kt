/*
 * Registers Koin singletons that hand out the observable streams, plus one controllable flag,
 * owned by the sequencer, instream state machine, video player wrapper, volume state, core facade,
 * visibility observer and counter dispatchers. Consumers can then inject a stream by type and
 * qualifier without holding its owner. Each definition resolves its owning component from the
 * container on first request and returns that component's existing stream, so the owner must also
 * be resolvable. Streams with the same element type are told apart by string names; the rest use a
 * TypeQualifier of their element class.
 */
package tv.spotx.smartclientandroid.lib.di.modules

import de.galrovan.utils.observable.Controllable
import de.galrovan.utils.observable.IObservable
import de.galrovan.utils.observable.Observable
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import tv.spotx.smartclientandroid.lib.SxSequencer
import tv.spotx.smartclientandroid.lib.dto.SxAdUseCase
import tv.spotx.smartclientandroid.lib.dto.SxEventType
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfo
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfoEventType
import tv.spotx.smartclientandroid.lib.dto.core.SxPublicAd
import tv.spotx.smartclientandroid.lib.dto.core.SxPublicAdSlot
import tv.spotx.smartclientandroid.lib.dto.sequencer.InstreamEvent
import tv.spotx.smartclientandroid.lib.dto.sequencer.InstreamState
import tv.spotx.smartclientandroid.lib.instream.InstreamStateMachine
import tv.spotx.smartclientandroid.lib.outstream.VisibilityObserver
import tv.spotx.smartclientandroid.lib.outstream.VisibilityObserverState
import tv.spotx.smartclientandroid.lib.smartcorefacade.EventRequester
import tv.spotx.smartclientandroid.lib.smartcorefacade.IVolumeState
import tv.spotx.smartclientandroid.lib.smartcorefacade.SmartCoreFacadeImpl
import tv.spotx.smartclientandroid.lib.smartcorefacade.TimeUpdateDispatcher
import tv.spotx.smartclientandroid.lib.smartcorefacade.WebViewController
import tv.spotx.smartclientandroid.lib.video_player.IVideoPlayerWrapper
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent

/**
 * Every entry here needs SxSequencer or InstreamStateMachine to be resolvable when first
 * requested.
 */
internal val observerInstreamModule = module {

    /**
     * provide check job counter Observable from SxSequencer
     */
    single<Observable<Int>>(named("CheckJobCounter")) {
        // As a single, the reference read on first request is cached for the container's lifetime,
        // so a later reassignment of the sequencer's property would not reach injectees.
        get<SxSequencer>().checkJobCounterObservable
    }

    /**
     * provide instream state Observable from InstreamStateMachine
     */
    single<Observable<InstreamState>>(TypeQualifier(InstreamState::class)) {
        // State and event streams differ only by generic element type, which is erased at runtime,
        // so the TypeQualifier is what keeps these two definitions apart.
        get<InstreamStateMachine>().stateObservable
    }

    /**
     * provide instream event Observable from InstreamStateMachine
     */
    single<Observable<InstreamEvent>>(TypeQualifier(InstreamEvent::class)) {
        get<InstreamStateMachine>().eventObservable
    }
}

internal val observerModule = module {

    /**
     * provide event Observable from VideoPlayerWrapper
     */
    single<Observable<SxVideoPlayerEvent>>(TypeQualifier(SxVideoPlayerEvent::class)) {
        get<IVideoPlayerWrapper>().eventsObservable
    }

    /**
     * provide position [Observable] from VideoPlayer
     */
    single<Observable<Long>>(named("position")) {
        // Position and duration are both Observable<Long>, so only the name separates them;
        // injecting with the wrong name yields the other stream without any error.
        get<IVideoPlayerWrapper>().positionObservable
    }
    single<Observable<Long>>(named("duration")) {
        get<IVideoPlayerWrapper>().durationObservable
    }
    single<Observable<Float>>(named("volume")) {
        get<IVolumeState>().volumeObservable
    }
    single<Observable<Boolean>>(named("mute")) {
        get<IVolumeState>().muteObservable
    }
    single<Controllable<Boolean>>(named("play")) {
        // The only entry typed Controllable rather than Observable, so injection sites must ask
        // for Controllable<Boolean> with the name "play".
        get<IVideoPlayerWrapper>().playWhenReadyControllable
    }
    single<Observable<Float>>(named("positionToCore")) {
        // The "ToCore" streams carry Float while the "FromCore" ones carry Double, so an injection
        // site must declare the matching element type as well as the name.
        get<SmartCoreFacadeImpl>().mediaPositionObservable
    }
    single<Observable<Float>>(named("durationToCore")) {
        get<SmartCoreFacadeImpl>().mediaDurationObservable
    }
    single<Observable<Double>>(named("positionFromCore")) {
        get<SmartCoreFacadeImpl>().positionCoreObserver
    }
    single<Observable<Double>>(named("durationFromCore")) {
        get<SmartCoreFacadeImpl>().durationCoreObserver
    }
    single<Observable<Float>>(named("volumeToCore")) {
        get<SmartCoreFacadeImpl>().volumeToCoreObservable
    }
    single<Observable<Boolean>>(named("muteToCore")) {
        get<SmartCoreFacadeImpl>().muteToCoreObservable
    }

    /**
     * provide visibilityState as Observable from VisibilityObserver
     */
    single<IObservable<VisibilityObserverState>?>(TypeQualifier(VisibilityObserverState::class)) {
        // Nullable definition: if the container yields no VisibilityObserver, null is registered,
        // so consumers must accept a nullable IObservable.
        get<VisibilityObserver?>()?.visibilityStateObs
    }

    /**
     * provide time update counter [Observable] from TimeUpdateDispatcher
     */
    single<Observable<Int>>(named("TimeUpdateCounter")) {
        get<TimeUpdateDispatcher>().executeCounterObservable
    }

    /**
     * provide sxEventType [Observable] from WebViewController
     */
    single<Observable<SxEventType>>(TypeQualifier(SxEventType::class)) {
        // The stream depends on the use case: INSTREAM gets the filtered event stream, OUTSTREAM
        // the unfiltered one. The when must cover every SxAdUseCase value, so a new value needs a
        // branch here.
        when (get<SxAdUseCase>()) {
            SxAdUseCase.INSTREAM -> get<WebViewController>().eventTypeObservable
            SxAdUseCase.OUTSTREAM -> get<WebViewController>().eventTypeUnfilteredObservable
        }
    }


    /**
     * provide publicAd Observable from SmartCoreFacadeImpl
     */
    single<Observable<SxPublicAd>>(TypeQualifier(SxPublicAd::class)) {
        // The four core-facade entries below are keyed by their element class, so each resolves
        // without a name.
        get<SmartCoreFacadeImpl>().publicAdObserver
    }

    /**
     * provide adInfo Observable from SmartCoreFacadeImpl
     */
    single<Observable<SxAdInfo>>(TypeQualifier(SxAdInfo::class)) {
        get<SmartCoreFacadeImpl>().adInfoObserver
    }

    /**
     * provide adInfoEventType Observable from SmartCoreFacadeImpl
     */
    single<Observable<SxAdInfoEventType>>(TypeQualifier(SxAdInfoEventType::class)) {
        get<SmartCoreFacadeImpl>().adInfoEventTypeObserver
    }

    /**
     * provide publicAdSlot Observable from SmartCoreFacadeImpl
     */
    single<Observable<SxPublicAdSlot>>(TypeQualifier(SxPublicAdSlot::class)) {
        get<SmartCoreFacadeImpl>().publicAdSlotObserver
    }

    /**
     * provide update Counter Observable from EventRequester
     */
    single<Observable<Int>>(named("EventRequesterCounter")) {
        // CheckJobCounter, TimeUpdateCounter and EventRequesterCounter all share Observable<Int>,
        // so only their names keep them apart.
        get<EventRequester>().executeCounterObservable
    }

}
