/*
 * Watches how much of the ad surface is on screen. A main-scope loop checks at once and then after
 * each interval, and publishes VISIBLE or HIDDEN only when the state changes; release cancels the
 * loop.
 */
package tv.spotx.smartclientandroid.lib.outstream

import android.graphics.Rect
import android.view.View
import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.observable.Observable
import kotlinx.coroutines.delay
import org.koin.core.qualifier.named
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.smartcorefacade.Releasable

enum class VisibilityObserverState { VISIBLE, HIDDEN }

/** Judges the ad surface's visible share against MINIMUM_PERCENT_VISIBLE at its check interval. */
class VisibilityObserver(koinDi: IKoinDi) : IKoinDi by koinDi, Releasable {
    private val surface = koin.get<View>()
    private val minimumVisible = koin.get<Double>(named("MINIMUM_PERCENT_VISIBLE"))
    private val interval = koin.get<Long>(named("VISIBILITY_OBSERVER_CHECK_INTERVAL"))
    val visibilityStateObs = Observable(VisibilityObserverState.HIDDEN)

    /**
     * The loop starts on construction, so surface, settings and observable must be declared above
     * this property.
     */
    private val job = koin.get<MainCoroutineScope>().launchEx {
        while (true) {
            // Example: with a minimum of 0.5, a 400 by 300 surface showing 400 by 150 gives 0.5
            // and is VISIBLE.
            val state = if (visibleShare() >= minimumVisible) VisibilityObserverState.VISIBLE else VisibilityObserverState.HIDDEN
            if (state != visibilityStateObs.value) visibilityStateObs.value = state
            delay(interval)
        }
    }

    private fun visibleShare(): Double {
        val area = surface.width.toDouble() * surface.height
        val rect = Rect()
        // A zero-sized, hidden or wholly clipped surface counts as 0, so the division never runs
        // on a zero area.
        if (area == 0.0 || !surface.isShown || !surface.getGlobalVisibleRect(rect)) return 0.0
        return rect.width() * rect.height() / area
    }

    override fun release() = job.cancel()
}
