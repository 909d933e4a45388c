package tv.spotx.smartclientandroid.lib.smartcorefacade

interface OmidControllerWrapper {
    fun omidBufferingStateChanged(buffering: Boolean)

    fun omidStop()

    fun omidRelease()
}

/** Keeps the state of the ad's open-measurement session. */
class OmidController {
    enum class SessionState { NONE, ACTIVE, BUFFERING, STOPPED, RELEASED }

    companion object : OmidControllerWrapper {
        var sessionState = SessionState.NONE
            private set

        /** Whether the ad is in view, as far as the session tracks it; null while it tracks no view. */
        var viewable: Boolean? = null

        override fun omidBufferingStateChanged(buffering: Boolean) {
            sessionState = if (buffering) SessionState.BUFFERING else SessionState.ACTIVE
        }

        override fun omidStop() {
            sessionState = SessionState.STOPPED
        }

        override fun omidRelease() {
            sessionState = SessionState.RELEASED
        }
    }
}
