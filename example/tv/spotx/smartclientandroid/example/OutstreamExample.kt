/*
 * Runs an outstream ad in a PlayerView under Robolectric. It writes two media files and an ad tag
 * listing them, starts SxOutstream with autoPlay off, then steps the main looper 100 ms at a time,
 * 80 times. At each step it finds the play button, the skip text and the progress bar among the
 * view's descendants. It prints a line only when what they show changes, and taps the play button
 * whenever it is shown and enabled. The ad is released at the end.
 */
package tv.spotx.smartclientandroid.example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import de.galrovan.utils.statemachine.MachineEx
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.spotx.smartclientandroid.lib.SxOutstream
import tv.spotx.smartclientandroid.lib.outstream.statemachine.LoadAdOptions
import java.io.File
import java.time.Duration

/**
 * An app showing an outstream ad in its page, under Robolectric: the ad tag is a file of two
 * commercials, the ad waits for its play button. Prints what the ad view shows as it goes.
 */
@RunWith(RobolectricTestRunner::class)
class OutstreamExample {

    /**
     * Depth first, each view before its children, so first() gives the first match in layout
     * order.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun showAnOutstreamAd() {
        // A fixed folder under the temp directory, reused across runs.
        val dir = File(System.getProperty("java.io.tmpdir"), "outstream-example").apply { mkdirs() }
        // The file's text is its length in ms; returns the file's path.
        fun media(name: String, ms: Int) = File(dir, name).apply { writeText("$ms") }.path
        val adTag = File(dir, "ad-tag.txt").apply {
            // The first line also carries a URL as a third field; the second line has only a path
            // and a length.
            writeText("${media("first.mp4", 3000)} 3000 https://example.test/first\n${media("second.mp4", 2000)} 2000\n")
        }

        // Keeps the state machine's verbose state lines out of the output.
        MachineEx.debugLevel = MachineEx.Companion.DebugLevel.ERROR
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val playerView = PlayerView(activity)
        activity.setContentView(playerView)

        // With autoPlay off, the ad waits for the play button to be tapped.
        val ad = SxOutstream.start(playerView, LoadAdOptions(Uri.fromFile(adTag), autoPlay = false))

        var shown = ""
        repeat(80) { step ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Real sleep gives work on other threads time to run, which idling the main looper
            // does not provide.
            Thread.sleep(5)
            val views = descendants(playerView)
            val button = views.filterIsInstance<Button>().first()
            val skip = views.filterIsInstance<TextView>().firstOrNull { it.text == "Skip ad" }
            val progress = views.filterIsInstance<ProgressBar>().first()
            val now = "play button: ${if (button.isShown) "'${button.text}' enabled=${button.isEnabled}" else "hidden"}, " +
                "skip: ${skip?.isShown == true}, progress: ${100 * progress.progress / progress.max}%"
            // Times are in looper steps: step 12 prints as 1200 ms.
            if (now != shown) println("${step * 100} ms  $now").also { shown = now }
            // A tap comes on every step in which the button is shown and enabled.
            if (button.isShown && button.isEnabled) button.performClick().also { println("${step * 100} ms  play tapped") }
        }
        ad.release()
    }
}
