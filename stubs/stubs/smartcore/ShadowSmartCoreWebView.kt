// A stand-in for the ad core, the ad company's JavaScript ad engine and ad server that runs in the
// SDK's WebView. Robolectric's WebView runs no JavaScript, so this shadow takes the SDK's commands
// where the WebView gets them and answers at once through the SDK's JavaScript interface. The ad
// tag names a file on this machine listing the slot's commercials, one a line:
// `<media-uri> <duration-ms> [click-through-url]`. A tag of no readable commercial (a missing file,
// say) loads like any other; starting its slot gives ON_AD_ERROR.
package stubs.smartcore

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import tv.spotx.smartclientandroid.lib.smartcorefacade.SmartCoreJsInterface
import java.io.File

@Implements(WebView::class)
class ShadowSmartCoreWebView : ShadowWebView() {
    private class Commercial(val media: String, val durationMs: Long, val clickThrough: String?)

    private val json = Moshi.Builder().build()
        .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private var sdk: SmartCoreJsInterface? = null
    private var commercials = emptyList<Commercial>()
    private var current = -1
    private var reported = -1

    @Implementation
    override fun addJavascriptInterface(obj: Any?, name: String?) {
        super.addJavascriptInterface(obj, name)
        (obj as? SmartCoreJsInterface)?.let { sdk = it }
    }

    /** Takes `SmartCore.dispatch({"command": …, "args": {…}});`. */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val command = json.fromJson(script.substringAfter('(').substringBeforeLast(')')) ?: return
        val args = command["args"] as Map<*, *>
        when (command["command"]) {
            "LOAD_AD" -> loadAd(args["adTag"] as String, args["autoPlay"] as Boolean)
            "START_AD_SLOT" -> if (commercials.isNotEmpty()) {
                answer("adInfo" to adInfo("ON_AD_SLOT_START"), "duration" to seconds(commercials.size))
                current = 0
                reported = -1
                play()
            } else answer("adInfo" to adInfo("ON_AD_ERROR"))
            "TIME_UPDATE" -> if (current in commercials.indices) {
                answer("position" to seconds(current) + args["position"] as Double)
            }
            "EVENT" -> when (args["type"]) {
                "ENDED" -> next()
                // The slot is at a new commercial once the SDK plays its media.
                "PLAYING" -> if (reported != current && current in commercials.indices) {
                    reported = current
                    answer("publicAdSlot" to mapOf("currentCommercial" to current))
                }
            }
            "SKIP_AD" -> next()
            "MUTE" -> answer("publicAd" to mapOf("data" to mapOf("isMuted" to args["muted"])))
        }
    }

    private fun loadAd(adTag: String, autoPlay: Boolean) {
        current = -1
        commercials = runCatching {
            File(Uri.parse(adTag).path!!).readLines().filter { it.isNotBlank() }.map {
                val fields = it.trim().split(Regex("\\s+"))
                Commercial(fields[0], fields[1].toLong(), fields.getOrNull(2))
            }
        }.getOrDefault(emptyList())
        answer("adTagLoaded" to autoPlay)
    }

    private fun next() {
        if (current !in commercials.indices) return
        current++
        if (current < commercials.size) play()
        else answer("adInfo" to adInfo("ON_AD_SLOT_COMPLETE"), "position" to seconds(current))
    }

    private fun play() = commercials[current].let {
        answer(
            "position" to seconds(current),
            "adInfo" to adInfo("ON_AD_START", it.clickThrough),
            "mediaUrl" to it.media,
        )
    }

    /** The duration of the first [count] commercials. */
    private fun seconds(count: Int) = commercials.take(count).sumOf { it.durationMs } / 1000.0

    private fun adInfo(type: String, clickThrough: String? = null) = mapOf(
        "header" to mapOf("type" to type),
        "variant" to if (type == "ON_AD_ERROR") "NONE" else "COMMERCIAL",
        "clickThrough" to clickThrough,
    )

    private fun answer(vararg fields: Pair<String, Any?>) = sdk?.postMessage(json.toJson(mapOf(*fields)))
}
