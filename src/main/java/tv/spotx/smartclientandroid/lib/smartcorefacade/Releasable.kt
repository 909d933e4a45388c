package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.widget.ProgressBar

interface Releasable {
    fun release()
}

/** The controller that [ProgressBarController.create] keeps in the bar's tag. */
fun ProgressBar.getController() = tag as? ProgressBarController
