package tv.spotx.smartclientandroid.lib.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import kotlin.reflect.KClass

object Constants {
    const val TIME_UPDATE_INTERVAL = 250L
    const val EVENT_REQUESTER_INTERVAL = 500L
    const val VISIBILITY_OBSERVER_CHECK_INTERVAL = 250L
    const val SEQUENCER_CHECK_INTERVAL = 250L
    const val USE_COROUTINE_TEST_DISPATCHER = false
    const val SEND_LOG_OUTPUT_TO_SYSTEM_CONSOLE = true
}

fun KClass<*>.getName(): String = java.simpleName

val View?.isVisible get() = this?.visibility == View.VISIBLE

fun View?.setGone(gone: Boolean) {
    this?.visibility = if (gone) View.GONE else View.VISIBLE
}

fun View?.setVisible(visible: Boolean) = setGone(!visible)

fun View.toGone() = setGone(true)

/** Runs [block] if this is null. */
inline fun <T> T?.ifN(block: () -> Unit) {
    if (this == null) block()
}

fun String.nullIfBlank() = ifBlank { null }

fun Context.screenWidth() = resources.displayMetrics.widthPixels

fun Context.screenHeight() = resources.displayMetrics.heightPixels

/** Sets or clears the keep-screen-on flag of the activity window behind this context. */
fun Context.keepScreenOn(on: Boolean) {
    val window = generateSequence(this) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>().firstOrNull()?.window ?: return
    if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

fun String.toUri(): Uri = Uri.parse(this)

/** Settings for trying the SDK out; none in a release. */
interface IDebugSettings {
    val adTitle: String?
    val useCoreAsProgressSource: Boolean

    companion object {
        var debugSettings: IDebugSettings? = null
    }
}

/** Opens addresses in the device's browser. */
class BrowserHelper(private val context: Context) {
    fun open(uri: Uri) = context.startActivity(
        Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/** The ad session's tracking record; the SDK holds one per Koin application. */
class TrackerRecorder
