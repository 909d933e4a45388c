package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.log.Log
import de.galrovan.utils.misc.asUnit
import de.galrovan.utils.observable.Observable

import org.koin.core.get
import org.koin.core.inject
import org.koin.core.qualifier.TypeQualifier

import tv.spotx.smartclientandroid.lib.SxAdSlotController
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.dto.SxAdUseCase
import tv.spotx.smartclientandroid.lib.dto.SxConfiguration
import tv.spotx.smartclientandroid.lib.dto.SxEventType
import tv.spotx.smartclientandroid.lib.dto.SxLayoutConfiguration
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfo
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfoEventType
import tv.spotx.smartclientandroid.lib.utils.keepScreenOn
import tv.spotx.smartclientandroid.lib.utils.toUri
import tv.spotx.smartclientandroid.lib.video_player.IVideoPlayerWrapper

internal abstract class SxAdSlotDelegate(
    koinDi: IKoinDi
) : OmidControllerWrapper by OmidController.Companion, IKoinDi by koinDi {
    val overlayContainer: ViewGroup by inject()
    val surfaceView: View by inject()
    protected val type: SxAdUseCase by inject()
    internal val config: SxConfiguration by lazy { get<SxConfiguration>() }
    val mainScope: MainCoroutineScope by lazy { get<MainCoroutineScope>() }
    internal val facade: SmartCoreFacadeImpl by lazy { get<SmartCoreFacadeImpl>() }
    val mediaVolumeController: IVolumeState by inject()
    val adOverlayContainer: SxAdOverlayContainer by inject()

    /** Found ad metadata. */
    protected val adInfoDelegate: Observable<SxAdInfo> by inject(TypeQualifier(SxAdInfo::class))
    /**
     * Starts as a no-op, so release() can run before any ad info observer is registered.
     */
    var adInfoUnObserve: () -> Unit = {}

    /** When true, the player has stalled and no more data is available to continue playback,
     * after which buffering has started. When false, sufficient data is available to continue
     * playback. */
    var isBuffering: Boolean = false
        set(value) {
            // OMID is told only on a real change, so repeated stall reports with the same value
            // send no duplicate buffering event.
            if (field != value) {
                field = value
                omidBufferingStateChanged(value)
            }
        }

    /** Current event type. */
    internal open var eventType: SxEventType
        get() = facade.eventType
        set(value) {
            // TIME_UPDATE fires very often, so it is kept out of lastNonTimeUpdateEventType, which
            // therefore holds the latest real player state.
            if (value != SxEventType.TIME_UPDATE) {
                lastNonTimeUpdateEventType = value
            }
            facade.eventType = value

            // Slot completion runs only when the ad info header asks for ON_AD_SLOT_COMPLETE and
            // the new event is ENDED. The facade already holds the new event by then.
            if (adInfoDelegate.value.header?.type == SxAdInfoEventType.ON_AD_SLOT_COMPLETE) {
                Log.i("ON_AD_SLOT_COMPLETE; value=$value")
                if (value == SxEventType.ENDED) onAdSlotComplete()
            }
        }
    /** Latest [SxEventType] that's not a [SxEventType.TIME_UPDATE] event. Use this to get the most recent acutal state of the player independant of [SxEventType.TIME_UPDATE] events which get fired very frequently*/
    var lastNonTimeUpdateEventType: SxEventType? = null
        protected set

    /** When true, the current ad was skipped. */
    internal open var wasSkipped: Boolean = false

    /** Last player error. */
    internal open var latestError: Throwable? = null
        set(value) {
            // Any assignment, including null, also sets the event type to ERROR.
            field = value
            eventType = SxEventType.ERROR
        }
    /** Separator clips. */
    internal lateinit var separatorClips: List<Uri>
    /** Current clip. */
    private var currentClip: Uri? = null

    /**
     * Indicates if the current clip is a seperator clip.
     *
     * It is used to determine if the current clip is a seperator clip or not.
     * @return true if the current clip is a seperator clip, false otherwise.
     */
    val isCurrentSeparatorClip: Boolean
        get() = currentClip in separatorClips

    /** Interface for video player. */
    internal abstract val playerWrapper: IVideoPlayerWrapper

    /** When true, screen is kept on. */
    open var keepScreenOn: Boolean = false
        set(value) {
            overlayContainer.context?.keepScreenOn(value)
            field = value
        }

    // region lifecycle

    open suspend fun onControllerAvailable(controller: SxAdSlotController) {
        applyLayoutConfiguration(
            overlayContainer.context,
            configuration = config.layoutConfiguration
        )
    }

    /**
     * Call once. A second call adds a root that already has a parent, which Android rejects with
     * IllegalStateException.
     */
    fun initializeOverlayContainer() = overlayContainer.addView(adOverlayContainer.root).asUnit()

    // region behavior

    internal open suspend fun onAdRequested(url: String) {
        // isCurrentSeparatorClip compares this URI against separatorClips, which must be assigned
        // before that check runs.
        this.currentClip = url.toUri()
        adOverlayContainer.isVisible = true
    }

    internal open fun onAdTagLoaded(usesAutoPlay: Boolean) = Unit

    /**
     * Work is posted to the main scope, so the skip button and wasSkipped are reset after this
     * returns.
     */
    open fun onAdSlotComplete() = mainScope.launchEx {
        Log.d("onAdSlotComplete()")
        adOverlayContainer.skipVisible = false
        wasSkipped = false
        omidStop()
    }.asUnit()

    /** Responsible for repeating the ad. */
    internal open fun repeatAd() = Unit

    /**
     * Stops observing ad info first, then releases the player, OMID and the facade.
     */
    open fun release() {
        adInfoUnObserve()
        playerWrapper.release()
        omidRelease()
        facade.release()
    }

    open suspend fun startAdSlot() = facade.startAdSlot()

    open suspend fun loadAd(
        adTag: Uri,
        autoPlay: Boolean,
        opener: Uri,
        closer: Uri,
        bumper: Uri,
    ) = facade.loadAd(
        adTag,
        autoPlay,
        opener,
        closer,
        bumper
    )

    abstract suspend fun applyLayoutConfiguration(
        context: Context,
        configuration: SxLayoutConfiguration,
    )

    abstract suspend fun seek(offset: Long)

    /**
     * Only records the clip and shows the overlay. autoPlay and disableSeeking are ignored here.
     */
    open suspend fun load(
        url: String,
        autoPlay: Boolean,
        disableSeeking: Boolean
    ) = onAdRequested(url = url)
}
