package tv.spotx.smartclientandroid.lib

import org.koin.core.get
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.di.KoinDi
import tv.spotx.smartclientandroid.lib.smartcorefacade.SxAdSlotDelegate

/** The app's handle on the SDK's ad slots, handed to the ad-slot delegate once it exists. */
class SxAdSlotController(koinDi: KoinDi) : IKoinDi by koinDi {
    /** Ends the ads. */
    fun release() = get<SxAdSlotDelegate>().release()
}
