package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.net.Uri
import android.webkit.JavascriptInterface

import de.galrovan.utils.json.JsonConverter
import de.galrovan.utils.log.Log
import de.galrovan.utils.observable.Observable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.get

import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.dto.SxEventType
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfo
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfoEventType
import tv.spotx.smartclientandroid.lib.dto.core.SxPublicAd
import tv.spotx.smartclientandroid.lib.dto.core.SxPublicAdSlot

/** The SDK's handle on the ad core. */
interface SmartCoreFacade {
    suspend fun skipCurrentAd()
}

/** What the core calls, from its WebView, to answer the SDK. */
interface SmartCoreJsInterface {
    /** Takes one message of the core, a JSON object of [CoreMessage]'s fields. */
    @JavascriptInterface
    fun postMessage(json: String)
}

/** One answer of the core; each field it sets goes to the facade observable of that name. */
internal data class CoreMessage(
    val adTagLoaded: Boolean? = null,
    val adInfo: SxAdInfo? = null,
    val publicAdSlot: SxPublicAdSlot? = null,
    val publicAd: SxPublicAd? = null,
    val position: Double? = null,
    val duration: Double? = null,
    val mediaUrl: String? = null,
)

/**
 * Sends the SDK's commands to the core and keeps the core's answers in observables. Positions and
 * durations are in seconds. Setting [volumeToCoreObservable] or [muteToCoreObservable] sends the
 * value to the core; the media position and duration go with each time update.
 */
class SmartCoreFacadeImpl(koinDi: IKoinDi) : SmartCoreFacade, SmartCoreJsInterface, IKoinDi by koinDi {
    private val dispatcher by lazy { get<CoreCommandDispatcher>() }
    private val eventDispatcher by lazy { get<EventDispatcher>() }
    private val converter = JsonConverter()
    /** Made, and so started, by the first [startAdSlot]. */
    private val periodicJobs = lazy { listOf<Releasable>(get<EventRequester>(), get<TimeUpdateDispatcher>()) }

    val adInfoObserver = Observable(SxAdInfo())
    val publicAdSlotObserver = Observable(SxPublicAdSlot())
    val publicAdObserver = Observable(SxPublicAd())
    val adInfoEventTypeObserver = Observable(SxAdInfoEventType.NONE)
    val positionCoreObserver = Observable(0.0)
    val durationCoreObserver = Observable(0.0)
    val mediaPositionObservable = Observable(0f)
    val mediaDurationObservable = Observable(0f)
    val volumeToCoreObservable = Observable(1f)
    val muteToCoreObservable = Observable(false)
    val adTagLoadedObserver = Observable<Boolean?>(null)
    val mediaUrlObserver = Observable<String?>(null)

    var eventType = SxEventType.NONE
        set(value) {
            field = value
            eventDispatcher.dispatchEvent(value)
        }

    private val unObserves = listOf(
        volumeToCoreObservable.observe { dispatcher.dispatch(CoreCommand.VOLUME, mapOf("volume" to it)) },
        muteToCoreObservable.observe { dispatcher.dispatch(CoreCommand.MUTE, mapOf("muted" to it)) },
    )

    /** Returns once the command has been handed to the core, on the main thread. */
    private suspend fun send(command: CoreCommand, args: Map<String, Any?> = emptyMap()) =
        withContext(Dispatchers.Main.immediate) { dispatcher.dispatch(command, args) }

    suspend fun loadAd(adTag: Uri, autoPlay: Boolean, opener: Uri, closer: Uri, bumper: Uri) = send(
        CoreCommand.LOAD_AD,
        mapOf(
            "adTag" to "$adTag", "autoPlay" to autoPlay,
            "opener" to "$opener", "closer" to "$closer", "bumper" to "$bumper",
        )
    )

    /** Starts the loaded slot, and with it the time updates and event requests. */
    suspend fun startAdSlot() {
        periodicJobs.value
        send(CoreCommand.START_AD_SLOT)
    }

    override suspend fun skipCurrentAd() = send(CoreCommand.SKIP_AD)

    /** A message that is not a [CoreMessage] is logged and ignored. */
    @JavascriptInterface
    override fun postMessage(json: String) {
        val message = with(converter) { json.fromJson<CoreMessage>() }
            ?: return Log.i("ignored core message: $json")
        message.publicAdSlot?.let { publicAdSlotObserver.value = it }
        message.publicAd?.let { publicAdObserver.value = it }
        message.duration?.let { durationCoreObserver.value = it }
        message.position?.let { positionCoreObserver.value = it }
        message.adInfo?.let { info ->
            adInfoObserver.value = info
            info.header?.let { adInfoEventTypeObserver.value = it.type }
        }
        message.mediaUrl?.let { mediaUrlObserver.value = it }
        message.adTagLoaded?.let { adTagLoadedObserver.value = it }
    }

    /** Stops sending to the core and stops the periodic jobs. */
    fun release() {
        unObserves.forEach { it() }
        if (periodicJobs.isInitialized()) periodicJobs.value.forEach { it.release() }
    }
}
