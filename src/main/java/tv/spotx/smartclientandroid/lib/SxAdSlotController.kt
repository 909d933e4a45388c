package tv.spotx.smartclientandroid.lib

import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.di.KoinDi

/** The app's handle on the SDK's ad slots, handed to the ad-slot delegate once it exists. */
class SxAdSlotController(koinDi: KoinDi) : IKoinDi by koinDi
