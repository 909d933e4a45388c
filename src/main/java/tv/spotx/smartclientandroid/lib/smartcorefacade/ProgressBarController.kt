/*
 * Drives an Android ProgressBar through an ad slot of several commercials, using position and
 * duration values from the player and the core, plus slot and ad-info observables, all resolved
 * from Koin. The observers on ad info and player position both call updateProgress, which adds the
 * recorded player durations of earlier commercials to the current player position and scales the
 * sum against the core duration. The bar only moves forward unless a reset is flagged. create
 * builds a themed bar, adds it to a layout and stores its controller in the bar's tag, and release
 * removes both observers.
 */
package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.log.Log
import de.galrovan.utils.observable.Observable

import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named

import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.dto.SxConfiguration
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfo
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfoEventType
import tv.spotx.smartclientandroid.lib.dto.core.SxPublicAdSlot
import de.galrovan.utils.misc.asUnit
import tv.spotx.smartclientandroid.lib.utils.isVisible
import tv.spotx.smartclientandroid.lib.utils.setVisible
import tv.spotx.smartclientandroid.lib.utils.IDebugSettings

class ProgressBarController(
    val progressBar: ProgressBar,
    koinDi: IKoinDi
) : Releasable, IKoinDi by koinDi {

    private val mainScope by lazy { koin.get<MainCoroutineScope>() }
    private val positionFromPlayerObservable = koin.get<Observable<Long>>(named("position"))
    private val positionFromPlayer by positionFromPlayerObservable
    private val durationFromPlayerObservable = koin.get<Observable<Long>>(named("duration"))
    private val durationFromPlayer by durationFromPlayerObservable
    private val durationFromCoreObservable = koin.get<Observable<Double>>(named("durationFromCore"))
    private val durationFromCore by durationFromCoreObservable
    private val positionFromCoreObservable = koin.get<Observable<Double>>(named("positionFromCore"))
    private val positionFromCore by positionFromCoreObservable
    private val publicAdSlotObservable = koin.get<Observable<SxPublicAdSlot>>(TypeQualifier(SxPublicAdSlot::class))
    private val publicAdSlot by publicAdSlotObservable
    private val adInfoObservable = koin.get<Observable<SxAdInfo>>(TypeQualifier(SxAdInfo::class))
    private val adInfo by adInfoObservable
    /**
     * Player duration per commercial index; the first recorded value for an index is kept, and the
     * map is cleared on reset.
     */
    private val durations = hashMapOf<Int, Long>()
    /**
     * Starts at -1 so the first commercial cannot trigger the earlier-commercial reset.
     */
    private var currentCommercialId = -1
    private var adInfoUnObserve: (() -> Unit)? = null
    private var positionFromPlayerUnObserve: (() -> Unit)? = null
    private var progress = 0.0
    private var progressReset = false
    /**
     * Starts at -1.0 so a first non-negative core position is never seen as going back.
     */
    private var previousPositionFromCore = -1.0
    /**
     * Derived from the unobserve handles, so there is no separate flag to keep in sync.
     */
    private val progressUpdaterActive get() = positionFromPlayerUnObserve != null || adInfoUnObserve != null

    /**
     * Both observers are added or removed together, and a request matching the current state does
     * nothing, which prevents double subscription.
     */
    private fun setProgressUpdaterActive(value: Boolean) {
        when {
            value && !progressUpdaterActive -> {
                adInfoUnObserve = adInfoObservable.observe { updateProgress() }
                positionFromPlayerUnObserve = positionFromPlayerObservable.observe { updateProgress() }
            }
            !value && progressUpdaterActive -> {
                adInfoUnObserve?.invoke()
                adInfoUnObserve = null
                positionFromPlayerUnObserve?.invoke()
                positionFromPlayerUnObserve = null
            }
        }
    }

    private fun getPastDuration(): Long {
        // Example: with durations {0:15000, 1:30000, 2:20000} and current index 2, the result is
        // 45000.
        return durations.filterKeys { it < currentCommercialId }.values.sum()
    }

    private fun updateProgress() {
        // The debug path uses the core ratio directly and skips the per-commercial bookkeeping.
        if (IDebugSettings.debugSettings?.useCoreAsProgressSource == true) {
            setProgress(positionFromCore / durationFromCore)
        } else {
            publicAdSlot.currentCommercial?.let {
                if (adInfo.variant.isCommercial) {
                    // Reset when the core position went back, an earlier commercial started or the ad slot completed
                    if (positionFromCore < previousPositionFromCore ||
                        it < currentCommercialId ||
                        adInfo.header?.type == SxAdInfoEventType.ON_AD_SLOT_COMPLETE
                    ) {
                        Log.d("key reset ($it < $currentCommercialId")
                        durations.clear()
                        progressReset = true
                        setProgress(.0)
                    }

                    // A duration of zero or less skips the update, and previousPositionFromCore is
                    // only refreshed here.
                    durationFromPlayer.takeIf { it > 0 }?.let { duration ->
                        previousPositionFromCore = positionFromCore
                        if (!durations.contains(it)) {
                            Log.v("new key $it")
                            durations[it] = duration
                            currentCommercialId = it
                        }
                        val current = getPastDuration() + positionFromPlayer
                        // Example: 15000 past plus 5000 current gives 20000, which divided by 1000
                        // is 20; with a core duration of 40 the progress is 0.5.
                        setProgress(current.toDouble() / 1000 / durationFromCore)
                    }
                }
            }
        }
    }

    var progressVisible: Boolean
        get() = progressBar.isVisible
        set(value) {
            // Visibility changes are posted to the main scope, while the getter reads the view
            // directly.
            mainScope.launchEx {
                progressBar.setVisible(value)
            }.asUnit()
        }

    private fun getBarProgress() = progressBar.progress.toDouble() / progressBar.max.toDouble()

    private fun setProgress(value: Double) {
        // Keeps progress monotonic. With progress at 0.6, a value of 0.4 is ignored unless a reset
        // set the flag, which lets one value through and is then cleared.
        if (value > progress || progressReset) {
            // Scaled to the bar's max and truncated, so a max of 100 and 0.505 give 50.
            progressBar.progress = (progressBar.max.toDouble() * value).toInt()
            progress = value
            progressReset = false
        }
    }

    init {
        // Subscribes as soon as it is constructed, so release is needed to detach.
        setProgressUpdaterActive(true)
    }

    override fun release() {
        setProgressUpdaterActive(false)
    }

    companion object {

        /**
         * Returns the bar rather than the controller; the controller is reachable through the
         * bar's tag.
         */
        fun create(layout: ViewGroup, koinDi: IKoinDi): ProgressBar {
            val context = layout.context
            val progressBarStyle = koinDi.koin.get<SxConfiguration>().progressBarStyle
            val themeWrapper = ContextThemeWrapper(context, progressBarStyle)

            val progressBar = ProgressBar(themeWrapper, null, 0)
            progressBar.id = View.generateViewId()
            layout.addView(progressBar)
            ProgressBarController(progressBar, koinDi).let {
                // The tag holds the only reference to the controller here, tying its lifetime to
                // the view.
                it.progressBar.tag = it
            }
            return progressBar
        }
    }
}
