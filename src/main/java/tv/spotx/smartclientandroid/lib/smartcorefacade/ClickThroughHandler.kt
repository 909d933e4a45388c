package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.view.View

import org.koin.core.get

import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.di.KoinDi
import tv.spotx.smartclientandroid.lib.utils.BrowserHelper
import tv.spotx.smartclientandroid.lib.utils.toUri

interface IClickThroughHandler {
    /** Opens the current ad's click-through address, if it has one. */
    fun openClickThrough()
}

/** Opens the click-through address when the ad surface is tapped. */
class ClickThroughHandler(koinDi: KoinDi) : IClickThroughHandler, IKoinDi by koinDi {
    private val adInfo by lazy { get<SmartCoreFacadeImpl>().adInfoObserver }

    init {
        get<View>().setOnClickListener { openClickThrough() }
    }

    override fun openClickThrough() {
        adInfo.value.clickThrough?.let { get<BrowserHelper>().open(it.toUri()) }
    }
}
