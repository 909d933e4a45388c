/*
 * Drives instream ad slots end to end under Robolectric. Each test starts SxInstream over
 * temporary content and ad-tag files, moves the main looper forward by simulated milliseconds, and
 * then reads several things: the overlay's child views, the window's keep-screen-on flag, the
 * facade's observers and the OMID session state. No real time passes, so every expected position
 * and progress value depends on how far the looper has moved since start. The returned
 * controller's own Koin container supplies the facade, dispatcher and player wrapper that the
 * assertions inspect.
 */
package tv.spotx.smartclientandroid.lib.instream

import android.app.Activity
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tv.spotx.smartclientandroid.example.AppPlayerDelegate
import tv.spotx.smartclientandroid.lib.SxAdSlotController
import tv.spotx.smartclientandroid.lib.SxInstream
import tv.spotx.smartclientandroid.lib.di.modules.InstreamParams
import tv.spotx.smartclientandroid.lib.dto.*
import tv.spotx.smartclientandroid.lib.smartcorefacade.OmidController
import tv.spotx.smartclientandroid.lib.smartcorefacade.OmidController.SessionState.*
import tv.spotx.smartclientandroid.lib.smartcorefacade.SmartCoreFacadeImpl
import tv.spotx.smartclientandroid.lib.smartcorefacade.TimeUpdateDispatcher
import tv.spotx.smartclientandroid.lib.utils.IDebugSettings
import tv.spotx.smartclientandroid.lib.utils.isVisible
import tv.spotx.smartclientandroid.lib.video_player.IInstreamVideoPlayerWrapper
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent
import java.util.concurrent.TimeUnit

/** A slot at 1 s of content with commercials of 2 s and 1 s; it starts at about 1.25 s. */
@RunWith(RobolectricTestRunner::class)
class InstreamTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The activity goes through its setup lifecycle, so the overlay can be its content view and
     * its window flags can be read.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val overlay = FrameLayout(activity).also { activity.setContentView(it) }
    private val player by lazy { AppPlayerDelegate(file("60000")) }
    /**
     * File URIs of the two commercials in play order; tests compare them with the facade's current
     * media URL.
     */
    private val media by lazy { listOf(file("2000"), file("1000")).map { "${Uri.fromFile(it)}" } }
    private lateinit var ads: SxAdSlotController
    /**
     * Resolved from the controller's container, so it can only be read after start() has set ads.
     */
    private val facade get() = ads.koin.get<SmartCoreFacadeImpl>()
    /** title, mute, unmute, skip, progress, repeat */
    private val views get() = (overlay.getChildAt(0) as ViewGroup).run { List(childCount) { getChildAt(it) } }
    /**
     * The list is only as long as the overlay's child count. It is shorter when buttons are turned
     * off, so the indices listed above hold only for the full configuration.
     */
    private val shown get() = views.map { it.isVisible }
    /**
     * Integer division rounds down, so the result is a whole percent.
     */
    private val progress get() = (views[4] as ProgressBar).run { progress * 100 / max }
    /**
     * Infix and binds tighter than !=, so this tests the masked flag bit.
     */
    private val screenOn get() = activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0

    private fun file(text: String) = folder.newFile().apply { writeText(text) }
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private val withRepeat = SxConfiguration(overlayTexts = SxOverlayTexts("Ad"), onEndBehaviour = SxOnEndBehaviour.REPEAT_BUTTON)

    /**
     * One line per commercial, each with its URI and its length in milliseconds. This gives the 2
     * s and 1 s commercials of the class description.
     */
    private val adTag by lazy { Uri.fromFile(file("${media[0]} 2000\n${media[1]} 1000\n")) }

    private fun start(config: SxConfiguration = withRepeat, slots: List<SxAdSlot> = listOf(SxAdSlot(1000, adTag))) {
        ads = SxInstream.start(InstreamParams(config, slots, View(activity), overlay, player))
        // Moves 1.5 s so the slot at 1 s has begun. Later idle spans in each test count on from
        // this point.
        idle(1500)
    }

    @After
    fun tearDown() {
        // debugSettings is global, so one test's override must be cleared before the next test
        // runs.
        IDebugSettings.debugSettings = null
    }

    @Test(expected = IllegalArgumentException::class)
    fun paramsWithNeitherPlayerThrow() {
        SxInstream.start(InstreamParams(SxConfiguration(), emptyList(), View(activity), overlay))
    }

    @Test
    fun slotPlaysBothCommercialsWithTitleAndProgressThenContentGoesOn() {
        start()
        // Ends about 250 ms into the 3000 ms slot: first commercial, screen kept on, skip shown.
        // Progress 8 fits 250 of 3000.
        assertEquals(listOf(media[0], true, true, 8), listOf(facade.mediaUrlObserver.value, screenOn, shown[3], progress))
        assertEquals("Ad", (views[0] as TextView).text)
        idle(2000)
        // About 2 s later the second commercial plays. 74 fits about 2.2 s of the whole 3 s slot;
        // counted on the 1 s commercial alone it would be near 25.
        assertEquals(listOf(media[1], 74), listOf(facade.mediaUrlObserver.value, progress))
        idle(1000)
        assertEquals(listOf(false, STOPPED, false, 0), listOf(screenOn, OmidController.sessionState, shown[3], progress))
        assertEquals(listOf(true, false, false, true), listOf(shown[0], shown[1], shown[2], shown[5]))
        // Content ran about 1250 ms before the slot and about 250 ms after the slot ended near
        // 4250 ms of the 4500 ms idled. That gives 1500, with 100 ms slack.
        assertEquals(1500.0, player.contentPosition.toDouble(), 100.0)
    }

    @Test
    fun nextSlotStartsWithoutTheRepeatButtonAndWithTheMuteButton() {
        start(slots = listOf(SxAdSlot(1000, adTag), SxAdSlot(2000, adTag)))
        // Content resumes near 1250 ms after the first slot and has passed 2000 by now, so the
        // second slot is running.
        idle(4000)
        assertEquals(listOf(media[0], true, false), listOf(facade.mediaUrlObserver.value, shown[1], shown[5]))
    }

    @Test
    fun slotWhoseAdCannotBeHadEndsAndTheContentAndNextSlotGoOn() {
        // The first slot's tag points at a file that does not exist.
        start(slots = listOf(SxAdSlot(1000, Uri.fromFile(java.io.File(folder.root, "none"))), SxAdSlot(6000, adTag)))
        assertEquals(listOf(null, false, false), listOf(facade.mediaUrlObserver.value, screenOn, overlay.getChildAt(0).isVisible))
        // Content was not held for the failed slot: it reads 1500 after 1500 ms.
        assertEquals(1500.0, player.contentPosition.toDouble(), 100.0)
        // Content passes 6000 ms here, which starts the second slot.
        idle(5000)
        assertEquals(media[0], facade.mediaUrlObserver.value)
    }

    @Test
    fun muteTogglesMusicStreamAndSwapsButtons() {
        start()
        val audio = activity.getSystemService(AudioManager::class.java)!!
        views[1].performClick()
        // Runs the tasks the click posted before the views are read.
        idle(0)
        assertEquals(listOf(true, false, true), listOf(audio.isStreamMute(AudioManager.STREAM_MUSIC), shown[1], shown[2]))
        views[2].performClick()
        idle(0)
        assertEquals(listOf(false, true, false), listOf(audio.isStreamMute(AudioManager.STREAM_MUSIC), shown[1], shown[2]))
    }

    @Test
    fun skipHidesItselfAndMovesOn() {
        start()
        views[3].performClick()
        idle(0)
        // The first skip moves to the second commercial and leaves skip visible.
        assertEquals(listOf(media[1], true), listOf(facade.mediaUrlObserver.value, shown[3]))
        views[3].performClick()
        idle(0)
        // The second skip ends the slot: skip hidden, measurement stopped, repeat offered.
        assertEquals(listOf(false, STOPPED, true), listOf(shown[3], OmidController.sessionState, shown[5]))
        assertEquals(true, player.player.playing)
    }

    @Test
    fun repeatReplaysTheSlotAndResetsProgress() {
        start()
        // By now the slot has ended and repeat is shown.
        idle(3000)
        views[5].performClick()
        idle(500)
        val commercial = facade.publicAdSlotObserver.value.currentCommercial
        // Replay restarts at the first commercial, hides repeat and shows skip again.
        assertEquals(listOf(media[0], 0, false, true), listOf(facade.mediaUrlObserver.value, commercial, shown[5], shown[3]))
        assertEquals(8, progress)
    }

    @Test
    fun releaseFreesPlayerMeasurementAndFacade() {
        start()
        ads.release()
        // Counter of time-update runs; it must not grow once released.
        val updates = ads.koin.get<TimeUpdateDispatcher>().executeCounterObservable
        val before = updates.value
        // The idle gives any job still scheduled a chance to run and raise the counter.
        idle(1000)
        val freed = listOf(player.player.playing, OmidController.sessionState, updates.value, overlay.childCount)
        assertEquals(listOf(false, RELEASED, before, 0), freed)
    }

    @Test
    fun debugTitleWinsAndCoreCanBeTheProgressSource() {
        // Set before start() so the slot is created with these overrides.
        IDebugSettings.debugSettings = object : IDebugSettings {
            override val adTitle = "Debug"
            override val useCoreAsProgressSource = true
        }
        start()
        idle(500)
        // The debug title replaces the configured "Ad".
        assertEquals(listOf("Debug", 17), listOf((views[0] as TextView).text, progress))
    }

    @Test
    fun withoutButtonsOrRepeatTheOverlayHidesAtTheEnd() {
        start(SxConfiguration(showMuteToggleButton = false, allowAdSkipping = false, showPlaybackProgress = false))
        // With mute, skip and progress off and no repeat behaviour, the overlay holds only the
        // title view.
        assertEquals(listOf(true), shown)
        idle(3000)
        // With no repeat button left to offer, the whole overlay hides once the slot ends.
        assertEquals(false, overlay.getChildAt(0).isVisible)
    }

    @Test
    fun bufferingReachesTheMeasurement() {
        start()
        val events = ads.koin.get<IInstreamVideoPlayerWrapper>().eventsObservable
        // Events are pushed straight into the wrapper's observable. The session state is checked
        // with no looper idle in between, so the forwarding is synchronous.
        events.value = SxVideoPlayerEvent.BUFFERING
        assertEquals(BUFFERING, OmidController.sessionState)
        events.value = SxVideoPlayerEvent.PLAYING
        assertEquals(ACTIVE, OmidController.sessionState)
    }
}
