/*
 * Runs outstream ads end to end under Robolectric inside a PlayerView. Each test starts
 * SxOutstream with a temporary two-commercial ad tag, then polls the main looper until the
 * outstream state machine reaches the expected master state. Visibility is driven by changing the
 * PlayerView's visibility, and taps go straight to overlay children, the play button and dialog
 * buttons. The state machine, wrapper, facade, player and web view are taken from the instance's
 * Koin container. Waits are polling loops that mix simulated looper time with short real sleeps,
 * so they end as soon as a condition holds.
 */
package tv.spotx.smartclientandroid.lib.outstream

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.os.Looper
import android.view.View
import com.google.android.exoplayer2.ui.PlayerView
import de.galrovan.utils.statemachine.IConditionElement.IMaster.ISingle.IState
import de.galrovan.utils.statemachine.MachineEx
import de.galrovan.utils.statemachine.combo
import kotlinx.coroutines.runBlocking
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamData
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamData.StateVisibility.VISIBLE
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamEvent.ON_VISIBILITY_CHANGED
import tv.spotx.smartclientandroid.lib.SxOutstream
import tv.spotx.smartclientandroid.lib.dto.SxAdUseCase
import tv.spotx.smartclientandroid.lib.dto.SxConfiguration
import tv.spotx.smartclientandroid.lib.dto.SxEventType
import tv.spotx.smartclientandroid.lib.dto.SxOnEndBehaviour
import tv.spotx.smartclientandroid.lib.outstream.statemachine.LoadAdOptions
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamState.*
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamState.CLICK_THROUGH_ACTIVE.*
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamState.MEDIA_ACTIVE.*
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamStateMachine
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamWrapper
import tv.spotx.smartclientandroid.lib.smartcorefacade.IWebViewHolder
import tv.spotx.smartclientandroid.lib.smartcorefacade.SmartCoreFacadeImpl
import tv.spotx.smartclientandroid.lib.video_player.IVideoPlayerWrapper
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap

@RunWith(RobolectricTestRunner::class)
class OutstreamTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val playerView = PlayerView(activity).also { activity.setContentView(it) }
    private lateinit var sx: SxOutstream
    /**
     * Only the master state, without its data. It is read fresh on each access.
     */
    private val state get() = sx.koin.get<OutstreamStateMachine>().machine.currentState.master
    private val playButton get() = sx.koin.get<OutstreamWrapper>().playButton
    private val facade get() = sx.koin.get<SmartCoreFacadeImpl>()
    /**
     * Index of the commercial now playing within the slot.
     */
    private val slot get() = facade.publicAdSlotObserver.value.currentCommercial

    init {
        // Set in the initializer, so it is in place before any test starts a machine. It lives on
        // the companion, so it applies to every MachineEx.
        MachineEx.debugLevel = MachineEx.Companion.DebugLevel.ERROR
    }

    /**
     * The file holds the given length as text; its path goes into the ad tag as a media entry.
     */
    private fun media(ms: Int) = folder.newFile().apply { writeText("$ms") }.path

    private fun start(autoPlay: Boolean, first: String = media(10000)) {
        // Two lines: the first commercial with a click-through URL, then a second commercial
        // listed at 2000 ms.
        val tag = folder.newFile().apply { writeText("$first 1000 https://ad.test\n${media(2000)} 2000\n") }
        val config = SxConfiguration(useCase = SxAdUseCase.OUTSTREAM, onEndBehaviour = SxOnEndBehaviour.REPEAT_BUTTON)
        sx = SxOutstream.start(playerView, LoadAdOptions(Uri.fromFile(tag), autoPlay), config)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper in steps of [stepMs] until [holds]. */
    private fun until(stepMs: Long = 10, holds: () -> Boolean) = repeat(500) {
        // repeat is inline, so this return leaves until itself. The final idle(0) runs tasks that
        // are already due.
        if (holds()) return idle(0)
        idle(stepMs)
        // The real sleep lets other threads post to the main looper between simulated steps. After
        // 500 rounds the loop just ends, and the caller's assertion reports the failure.
        Thread.sleep(2)
    }

    private fun waitFor(expected: IState, stepMs: Long = 10) {
        until(stepMs) { state == expected }
        assertEquals(expected, state)
    }

    /**
     * The ad overlay is the first child of the PlayerView's second child. Tests use child 1 as
     * mute, 2 as unmute, 3 as skip and the last child as repeat.
     */
    private val overlay get() = (playerView.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup

    /** Taps the overlay's skip or repeat button once it is shown. */
    private fun tap(button: View) = until { button.isShown }.also { button.performClick() }

    private fun decide(button: Int) {
        // Waits until a dialog is showing, then clicks the chosen button on the latest one.
        until { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    private fun show(visible: Boolean, expected: IState) {
        playerView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        // Lets the visibility check see the change before polling for the state.
        idle(300)
        waitFor(expected)
    }

    /**
     * Every test leaves a started instance in sx, so release runs after each one.
     */
    @After
    fun tearDown() = sx.release()

    @Test
    fun autoPlayedAdRunsThroughItsSlotAndRepeats() {
        start(autoPlay = true)
        waitFor(MEDIA_PLAYING)
        // Auto-play starts on the first commercial with mute passed to the core.
        assertEquals(listOf(0, true), listOf(slot, facade.muteToCoreObservable.value))
        tap(overlay.getChildAt(3))
        until { slot == 1 }
        assertEquals(1, slot)
        waitFor(MEDIA_PLAYING)
        // Steps of 100 ms allow up to 50 s of looper time for the second commercial to finish.
        waitFor(AD_SLOT_COMPLETED, stepMs = 100)
        assertEquals(View.GONE, playButton.visibility)
        tap(overlay.getChildAt(overlay.childCount - 1))
        waitFor(MEDIA_PLAYING)
        // A position under 2000 shows the replay started over rather than going on from the end.
        assertTrue(sx.koin.get<IVideoPlayerWrapper>().positionObservable.value < 2000)
    }

    @Test
    fun withoutAutoPlayThePlayButtonWaitsForTheMediaAndTheAdForTheView() {
        // Hidden before start, so the ad can load but is never reported visible.
        playerView.visibility = View.INVISIBLE
        start(autoPlay = false)
        waitFor(AD_TAG_LOADED)
        idle(500)
        // While the view is hidden, the button stays disabled, half transparent and labelled as
        // loading.
        assertEquals(listOf(AD_TAG_LOADED, false, 0.5f, "Loading ad"), playButton.run { listOf(state, isEnabled, alpha, text) })
        // Showing the view leads to paused, not playing, because auto-play is off.
        show(true, MEDIA_PAUSED)
        assertEquals(listOf(true, 1f, "Play ad"), playButton.run { listOf(isEnabled, alpha, text) })
        playButton.performClick()
        waitFor(MEDIA_PLAYING)
    }

    @Test
    fun tapOpensTheClickThroughDialogPausedMediaPlaysAgainAndOneReturnFromTheBrowserPlaysOn() = runBlocking<Unit> {
        start(autoPlay = true)
        waitFor(MEDIA_PLAYING)
        // Reports visibility to the machine directly. fire suspends, which is why this test body
        // runs inside runBlocking.
        sx.koin.get<OutstreamStateMachine>().fire(ON_VISIBILITY_CHANGED.combo.also { it.slave = OutstreamData.Visibility(VISIBLE) })
        playerView.performClick()
        waitFor(CLICK_THROUGH_DIALOG_OPENED)
        decide(AlertDialog.BUTTON_NEGATIVE)
        // Declining the dialog returns to playing media.
        waitFor(MEDIA_PLAYING)
        show(false, MEDIA_PAUSED)
        // Becoming visible again keeps the media paused; only the play button resumes it.
        show(true, MEDIA_PAUSED)
        tap(playButton)
        waitFor(MEDIA_PLAYING)
        assertEquals(View.GONE, playButton.visibility)
        playerView.performClick()
        waitFor(CLICK_THROUGH_DIALOG_OPENED)
        decide(AlertDialog.BUTTON_POSITIVE)
        // Accepting starts the browser activity, and the machine waits for the app to come back.
        waitFor(CLICK_THROUGH_EXPECT_APP_RETURN)
        assertEquals("https://ad.test", shadowOf(activity.application).nextStartedActivity.dataString)
        // While a return is expected, hiding the view keeps the state. Showing it again counts as
        // the return, and playback resumes.
        show(false, CLICK_THROUGH_EXPECT_APP_RETURN)
        show(true, MEDIA_PLAYING)
    }

    @Test
    fun autoPlayStartsMutedAndOneTapOnUnmuteGivesSound() {
        start(autoPlay = true)
        waitFor(MEDIA_PLAYING)
        val audio = activity.getSystemService(AudioManager::class.java)!!
        val (mute, unmute) = listOf(overlay.getChildAt(1), overlay.getChildAt(2))
        // Auto-play starts muted, so unmute is the button on show.
        tap(unmute)
        idle(0)
        assertEquals(listOf(false, true, false), listOf(audio.isStreamMute(STREAM_MUSIC), mute.isShown, unmute.isShown))
    }

    @Test
    fun skipOfTheLastAdStopsItsMediaWithOneSkipSentAndRepeatStillPlays() {
        start(autoPlay = true)
        waitFor(MEDIA_PLAYING)
        tap(overlay.getChildAt(3))
        until { slot == 1 }
        waitFor(MEDIA_PLAYING)
        // The core's web view is shadowed so the last evaluated JavaScript string can be read.
        val js = Shadow.extract<ShadowWebView>(sx.koin.get<IWebViewHolder>().webView)
        val before = js.lastEvaluatedJavascript
        // A set keyed by identity. One string seen on many rounds counts once, and the string in
        // before is excluded by identity, so skips counts separate evaluations that contain
        // SKIP_AD.
        val skips = Collections.newSetFromMap(IdentityHashMap<String, Boolean>())
        val looper = shadowOf(Looper.getMainLooper())
        tap(overlay.getChildAt(3))
        repeat(300) {
            // Runs one main-looper task at a time and sleeps briefly when idle so other threads
            // can post. The last evaluation is sampled after every step.
            if (looper.isIdle) Thread.sleep(1) else looper.runOneTask()
            js.lastEvaluatedJavascript.takeIf { "SKIP_AD" in it && it !== before }?.let(skips::add)
        }
        val player = sx.koin.get<IVideoPlayerWrapper>()
        // The player's position equals 2000, the second commercial's listed length.
        assertEquals(listOf(AD_SLOT_COMPLETED, 1, 2000L), listOf(state, skips.size, player.positionObservable.value))
        tap(overlay.getChildAt(overlay.childCount - 1))
        waitFor(MEDIA_PLAYING)
    }

    @Test
    fun releaseTakesTheAdOutOfThePlayerView() {
        start(autoPlay = false)
        waitFor(MEDIA_PAUSED)
        sx.release()
        // After release the overlay container is empty and the PlayerView has no click listener.
        assertEquals(listOf(0, false), listOf((playerView.getChildAt(1) as ViewGroup).childCount, playerView.hasOnClickListeners()))
    }

    @Test
    fun adThatCannotBeHadIsReportedAndLeavesNoPlayButton() {
        // Default configuration, with a tag URI for a file that does not exist.
        sx = SxOutstream.start(playerView, LoadAdOptions(Uri.fromFile(File(folder.root, "none")), autoPlay = false))
        waitFor(AD_SLOT_STARTED)
        idle(300)
        // An error event is reported and no play button remains.
        assertEquals(listOf(SxEventType.ERROR, View.GONE), listOf(facade.eventType, playButton.visibility))
    }

    @Test
    fun mediaThatCannotBePlayedEndsAndTheCoreMovesOn() {
        // The first commercial's media path does not exist. The slot still reaches PLAYING, now on
        // the second commercial.
        start(autoPlay = true, first = "/not/there.mp4")
        waitFor(MEDIA_PLAYING)
        assertEquals(1, slot)
    }
}
