package tv.spotx.smartclientandroid.lib.video_player

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import tv.spotx.smartclientandroid.lib.di.modules.coroutineScopeModule
import tv.spotx.smartclientandroid.lib.di.modules.videoPlayerModule
import tv.spotx.smartclientandroid.lib.video_player.SxVideoPlayerEvent.*
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExoWrapperTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val playerView = PlayerView(ctx)
    private val koin = koinApplication {
        modules(listOf(videoPlayerModule(playerView), module { single<Context> { ctx } }, coroutineScopeModule))
    }.koin
    private val player = koin.get<IVideoPlayerWrapper>()
    /**
     * Subscribes before any test step, so the list holds every event from the first load onward.
     */
    private val events = mutableListOf<SxVideoPlayerEvent>().also { list -> player.eventsObservable.observe { list += it } }
    private val position get() = player.positionObservable.value

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun play(durationMs: Long) {
        // The file's text, for example 1000, is the media's duration in milliseconds.
        player.load(Uri.fromFile(File.createTempFile("ad1", ".mp4").apply { deleteOnExit(); writeText("$durationMs") }))
        player.playWhenReadyControllable.value = true
    }

    @Test
    fun playsPausesResumesAndEnds() {
        play(1000)
        idle(500)
        assertEquals(1000L, player.durationObservable.value)
        assertEquals(500L, position)
        player.playWhenReadyControllable.value = false
        idle(300)
        assertEquals(500L, position)
        player.playWhenReadyControllable.value = true
        // Only 500 ms remain after the pause, so 600 ms reach the end and the position stays at
        // 1000.
        idle(600)
        assertEquals(1000L, position)
        assertEquals(listOf(BUFFERING, LOADED, PLAYING, PAUSED, PLAYING, ENDED), events)
    }

    @Test
    fun releaseStopsPlaying() {
        play(1000)
        idle(250)
        player.release()
        idle(1000)
        assertEquals(250L, position)
        assertEquals(PLAYING, events.last())
    }

    @Test
    fun mediaThatCannotBeLoadedReportsError() {
        player.load(Uri.parse("file:///no/such/ad.mp4"))
        // An idle of zero still runs the posted load task, which finds no file.
        idle(0)
        assertEquals(listOf(BUFFERING, ERROR), events)
    }
}
