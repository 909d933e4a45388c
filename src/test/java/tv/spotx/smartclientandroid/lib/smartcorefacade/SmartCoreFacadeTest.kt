/*
 * Tests SmartCoreFacadeImpl without any ad UI. A separate Koin application is built from the
 * library's constants, coroutine-scope and core modules, plus a few test definitions. Each test
 * loads a local ad tag and starts the slot. It then drives the facade by setting its event type or
 * media position, and checks its observers, the ordered ad-info event types it emitted, and what
 * periodic jobs or a tap set off.
 */
package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.di.KoinDi
import tv.spotx.smartclientandroid.lib.di.modules.constantsModule
import tv.spotx.smartclientandroid.lib.di.modules.coreModule
import tv.spotx.smartclientandroid.lib.di.modules.coroutineScopeModule
import tv.spotx.smartclientandroid.lib.SxAdSlotController
import tv.spotx.smartclientandroid.lib.dto.SxConfiguration
import tv.spotx.smartclientandroid.lib.dto.SxEventType
import tv.spotx.smartclientandroid.lib.outstream.VisibilityObserver
import tv.spotx.smartclientandroid.lib.utils.BrowserHelper
import tv.spotx.smartclientandroid.lib.utils.TrackerRecorder
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfo
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfoEventType.*
import tv.spotx.smartclientandroid.lib.dto.core.SxAdVariant

@RunWith(RobolectricTestRunner::class)
class SmartCoreFacadeTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * koinApplication builds a container of its own rather than the global one, so each test
     * instance gets fresh singletons.
     */
    private val koin = koinApplication {
        modules(listOf(constantsModule, coroutineScopeModule, coreModule, module {
            // This single View is the one the click-through test taps.
            single<View> { View(app) }
            single { SxConfiguration(showPlaybackProgress = false) }
            // KoinDi wraps this same container and is also bound as IKoinDi, so a request for
            // either gets one instance.
            single { KoinDi(koin) }
            single<IKoinDi> { get<KoinDi>() }
        }))
    }.koin
    private val facade = koin.get<SmartCoreFacadeImpl>()
    /**
     * The observer is attached at construction, so every event type is kept in order from the
     * first load on.
     */
    private val types = mutableListOf<Any>().also { list -> facade.adInfoEventTypeObserver.observe { list += it } }

    private fun load(file: File) = runBlocking { facade.loadAd(Uri.fromFile(file), true, Uri.EMPTY, Uri.EMPTY, Uri.EMPTY) }

    private fun start() {
        // Two commercials: a.mp4 of 10000 ms with a click URL, and b.mp4 of 5000 ms.
        load(folder.newFile().apply { writeText("a.mp4 10000 https://ad.test/a\nb.mp4 5000\n") })
        runBlocking { facade.startAdSlot() }
        // Marks the first commercial as playing. Later steps drive the facade through this same
        // setter.
        facade.eventType = SxEventType.PLAYING
    }

    private fun state() = facade.run {
        // Snapshot of ad info, public slot, slot duration and media URL; comparing snapshots shows
        // whether anything changed.
        listOf(adInfoObserver.value, publicAdSlotObserver.value, durationCoreObserver.value, mediaUrlObserver.value)
    }

    @After
    fun tearDown() = facade.release()

    @Test
    fun loadAndStartReportTheSlot() {
        start()
        assertEquals(true, facade.adTagLoadedObserver.value)
        assertEquals(listOf(ON_AD_SLOT_START, ON_AD_START), types)
        // 15.0 is the slot's total in seconds: 10000 plus 5000 ms.
        assertEquals(
            listOf(SxAdInfo(SxAdInfo.Header(ON_AD_START), SxAdVariant.COMMERCIAL, "https://ad.test/a"), 0, 15.0, "a.mp4"),
            state().run { listOf(get(0), facade.publicAdSlotObserver.value.currentCommercial, get(2), get(3)) }
        )
    }

    @Test
    fun positionsSentComeBackAsSlotPosition() {
        start()
        facade.eventType = SxEventType.ENDED
        // After ENDED the second commercial starts at 10 s into the slot. A position of 2 sent
        // within it should come back as 12.0 once the looper has run 250 ms.
        facade.mediaPositionObservable.value = 2f
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(12.0, facade.positionCoreObserver.value, 1e-6)
    }

    @Test
    fun endedAndSkipMoveOnUntilSlotComplete() {
        start()
        facade.eventType = SxEventType.ENDED
        // ENDED moves to the next commercial and PLAYING starts it.
        facade.eventType = SxEventType.PLAYING
        assertEquals(listOf(1, "b.mp4"), listOf(facade.publicAdSlotObserver.value.currentCommercial, state()[3]))
        // Skipping the last commercial completes the slot.
        runBlocking { facade.skipCurrentAd() }
        assertEquals(listOf(ON_AD_SLOT_START, ON_AD_START, ON_AD_START, ON_AD_SLOT_COMPLETE), types)
        // Once complete, the ad info still reports a commercial.
        assertEquals(SxAdVariant.COMMERCIAL, facade.adInfoObserver.value.variant)
    }

    @Test
    fun periodicJobsCount() {
        start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Both counts are tied to the 1000 ms of looper time moved above; a different span gives
        // different counts.
        assertEquals(4, koin.get<TimeUpdateDispatcher>().executeCounterObservable.value)
        assertEquals(2, koin.get<EventRequester>().executeCounterObservable.value)
    }

    @Test
    fun tapOpensClickThrough() {
        start()
        // Resolved only so that the handler exists before the click; the returned instance is not
        // used.
        koin.get<IClickThroughHandler>()
        koin.get<View>().performClick()
        // The tap opens an activity for the current commercial's click URL.
        assertEquals(Uri.parse("https://ad.test/a"), shadowOf(app).nextStartedActivity.data)
    }

    /**
     * Looks up each type with no qualifier and no parameters and checks that the result is of that
     * type. A missing or wrongly bound definition fails here.
     */
    @Test
    fun coreModuleResolvesEachDefinition() = listOf(
        Context::class, SmartCoreFacade::class, SmartCoreJsInterface::class, TrackerRecorder::class, SxAdSlotController::class,
        IWebViewHolder::class, CoreCommandDispatcher::class, JavaScriptProxy::class, EventDispatcher::class,
        SxAdOverlayContainer::class, EventRequester::class, TimeUpdateDispatcher::class, VisibilityObserver::class,
        AudioManager::class, IMuteToggle::class, IVolumeState::class, BrowserHelper::class, IClickThroughHandler::class,
    ).forEach { assertTrue(it.isInstance(koin.get<Any>(it, null, null))) }

    @Test
    fun malformedAnswerIsIgnored() {
        start()
        val before = state()
        // A malformed message must leave all four observed values as they were.
        facade.postMessage("{oops")
        assertEquals(before, state())
    }

    @Test
    fun slotOfAMissingAdTagGivesAdError() {
        // The tag file does not exist.
        load(File(folder.root, "none"))
        runBlocking { facade.startAdSlot() }
        // Only the error is reported; no slot start is emitted.
        assertEquals(listOf(ON_AD_ERROR), types)
        // The tag is still flagged as loaded even though loading failed.
        assertEquals(true, facade.adTagLoadedObserver.value)
    }
}
