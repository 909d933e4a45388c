package tv.spotx.smartclientandroid.lib.outstream.statemachine

import android.net.Uri
import android.view.View
import android.widget.Button

/** What an outstream ad is requested with; the play button shows [btnPlayStartText] until the media is loaded. */
data class LoadAdOptions(
    val adTag: Uri,
    val autoPlay: Boolean = true,
    val btnPlayStartText: String = "Loading ad",
    val btnPlayText: String = "Play ad",
)

/** The outstream ad's views: the ad [view] and the [playButton] shown when the ad does not play by itself. */
class OutstreamWrapper(
    val view: View?,
    val playButton: Button,
    val loadAdOptions: LoadAdOptions,
    private val onAdEnded: () -> Unit,
) {
    /** Set when the ad was skipped or its slot completed; each set to true is handed to onAdEnded. */
    var adEnded = false
        set(value) {
            field = value
            if (value) onAdEnded()
        }
}
