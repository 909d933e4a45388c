package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.os.Looper

import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.json.JsonConverter
import de.galrovan.utils.observable.Observable

import org.koin.core.get

import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.dto.SxEventType

/** The commands the core takes. */
enum class CoreCommand { LOAD_AD, START_AD_SLOT, SKIP_AD, EVENT, TIME_UPDATE, VOLUME, MUTE, REQUEST_EVENTS }

interface CoreCommandDispatcher {
    /** Sends [command] to the core with [args], whose values must be JSON values. */
    fun dispatch(command: CoreCommand, args: Map<String, Any?> = emptyMap())
}

interface JavaScriptProxy {
    /** Evaluates [script] in the core's WebView: at once on the main thread, else posted to it. */
    fun evaluate(script: String)
}

interface EventDispatcher {
    /** Tells the core of the player's [eventType]. */
    fun dispatchEvent(eventType: SxEventType)
}

/**
 * Talks to the core in its WebView. A command is the script `SmartCore.dispatch(json);`, the JSON
 * being `{"command": <CoreCommand name>, "args": {...}}`.
 */
class WebViewController(koinDi: IKoinDi) : CoreCommandDispatcher, JavaScriptProxy, EventDispatcher, IKoinDi by koinDi {
    private val webView by lazy { get<IWebViewHolder>().webView }
    private val mainScope by lazy { get<MainCoroutineScope>() }
    private val converter = JsonConverter()

    /** The dispatched event types, without repeats. */
    val eventTypeObservable = Observable(SxEventType.NONE)
    /** Every dispatched event type. */
    val eventTypeUnfilteredObservable = Observable(SxEventType.NONE)

    override fun dispatch(command: CoreCommand, args: Map<String, Any?>) {
        with(converter) { mapOf("command" to command.name, "args" to args).toJson() }
            ?.let { evaluate("SmartCore.dispatch($it);") }
    }

    override fun evaluate(script: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) webView.evaluateJavascript(script, null)
        else mainScope.launchEx { webView.evaluateJavascript(script, null) }
    }

    override fun dispatchEvent(eventType: SxEventType) {
        eventTypeUnfilteredObservable.value = eventType
        if (eventTypeObservable.value != eventType) eventTypeObservable.value = eventType
        dispatch(CoreCommand.EVENT, mapOf("type" to eventType.name))
    }
}
