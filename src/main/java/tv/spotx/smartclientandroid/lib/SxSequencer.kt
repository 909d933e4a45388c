package tv.spotx.smartclientandroid.lib

import android.net.Uri
import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.observable.Observable
import de.galrovan.utils.statemachine.combo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.koin.core.get
import org.koin.core.qualifier.named
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.dto.SxAdSlot
import tv.spotx.smartclientandroid.lib.dto.sequencer.InstreamEvent.*
import tv.spotx.smartclientandroid.lib.instream.InstreamStateMachine
import tv.spotx.smartclientandroid.lib.smartcorefacade.Releasable
import tv.spotx.smartclientandroid.lib.smartcorefacade.SxAdSlotDelegate
import tv.spotx.smartclientandroid.lib.video_player.IInstreamVideoPlayerWrapper
import tv.spotx.smartclientandroid.lib.video_player.PlaybackState

/**
 * Plays the ad slots in the content: every SEQUENCER_CHECK_INTERVAL it compares the content
 * position with the slots not played yet and plays the first one due, the content waiting for it.
 */
internal class SxSequencer(koinDi: IKoinDi) : Releasable, IKoinDi by koinDi {
    private val player by lazy { get<IInstreamVideoPlayerWrapper>() }
    private val delegate by lazy { get<SxAdSlotDelegate>() }
    private val machine by lazy { get<InstreamStateMachine>() }
    private val slots by lazy { get<List<SxAdSlot>>().sortedBy { it.position }.toMutableList() }
    /** The slot playing, or played last. */
    private var slot: SxAdSlot? = null
    private var inSlot = false
    private var job: Job? = null

    /** How often the slots have been checked. */
    val checkJobCounterObservable = Observable(0)
    /** IDLE until the start, READY while the sequencer runs, ENDED once released. */
    val playbackStateObservable = Observable(PlaybackState.IDLE)

    fun start() {
        playbackStateObservable.value = PlaybackState.READY
        machine.fireAndForget(ON_START.combo)
        job = get<MainCoroutineScope>().launchEx {
            val interval = get<Long>(named("SEQUENCER_CHECK_INTERVAL"))
            while (true) {
                delay(interval)
                if (!inSlot) slots.firstOrNull()?.takeIf { it.position <= player.contentPosition }?.let {
                    slots.remove(it)
                    play(it)
                }
                checkJobCounterObservable.value++
            }
        }
    }

    /** Loads [slot]'s ad tag; the delegate starts the slot once the core has loaded it. */
    private suspend fun play(slot: SxAdSlot) {
        this.slot = slot
        inSlot = true
        machine.fireAndForget(ON_AD_SLOT_DUE.combo)
        delegate.loadAd(slot.adTag, true, Uri.EMPTY, Uri.EMPTY, Uri.EMPTY)
    }

    /** Plays the last slot again. */
    suspend fun repeat() = slot?.let { play(it) }

    /** The content goes on. */
    fun onAdSlotComplete() {
        inSlot = false
        machine.fireAndForget(ON_AD_SLOT_COMPLETE.combo)
        player.resumeContent()
    }

    override fun release() {
        job?.cancel()
        machine.fireAndForget(ON_RELEASE.combo)
        playbackStateObservable.value = PlaybackState.ENDED
    }
}
