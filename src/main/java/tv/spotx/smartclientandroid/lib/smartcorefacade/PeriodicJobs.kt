package tv.spotx.smartclientandroid.lib.smartcorefacade

import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.observable.Observable

import kotlinx.coroutines.delay

import org.koin.core.get
import org.koin.core.qualifier.named

import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.di.KoinDi

/**
 * Runs [execute] on the main scope every interval named [intervalName] in the constants module,
 * from its creation to [release].
 */
abstract class PeriodicJob(koinDi: KoinDi, intervalName: String) : Releasable, IKoinDi by koinDi {
    protected val dispatcher by lazy { get<CoreCommandDispatcher>() }

    /** How often [execute] has run. */
    val executeCounterObservable = Observable(0)

    private val job = get<MainCoroutineScope>().launchEx {
        val interval = get<Long>(named(intervalName))
        while (true) {
            delay(interval)
            execute()
            executeCounterObservable.value++
        }
    }

    protected abstract fun execute()

    override fun release() = job.cancel()
}

/** Asks the core for its pending events. */
class EventRequester(koinDi: KoinDi) : PeriodicJob(koinDi, "EVENT_REQUESTER_INTERVAL") {
    override fun execute() = dispatcher.dispatch(CoreCommand.REQUEST_EVENTS)
}

/** Sends the player's position and duration, in seconds, to the core. */
class TimeUpdateDispatcher(koinDi: KoinDi) : PeriodicJob(koinDi, "TIME_UPDATE_INTERVAL") {
    private val facade by lazy { get<SmartCoreFacadeImpl>() }

    override fun execute() = dispatcher.dispatch(
        CoreCommand.TIME_UPDATE,
        mapOf("position" to facade.mediaPositionObservable.value, "duration" to facade.mediaDurationObservable.value)
    )
}
