package tv.spotx.smartclientandroid.lib.dto

import tv.spotx.smartclientandroid.lib.R

enum class SxAdUseCase { INSTREAM, OUTSTREAM }

/** What the overlay shows once the ad slot has ended. */
enum class SxOnEndBehaviour { NONE, REPEAT_BUTTON }

/** The player events the SDK reports to the core. */
enum class SxEventType { NONE, LOADED, PLAYING, PAUSED, BUFFERING, TIME_UPDATE, ENDED, ERROR }

/** How the app's player view is laid out while ads play. */
data class SxLayoutConfiguration(val fullScreen: Boolean = false)

data class SxOverlayTexts(val adTitle: String? = null)

/** The app's settings for the ad overlay; styles and texts are resource ids. */
data class SxConfiguration(
    val useCase: SxAdUseCase = SxAdUseCase.INSTREAM,
    val overlayTexts: SxOverlayTexts? = null,
    val titleStyle: Int = R.style.SxAdTitle,
    val showMuteToggleButton: Boolean = true,
    val muteIconStyle: Int = R.style.SxMuteIcon,
    val unmuteIconStyle: Int = R.style.SxUnmuteIcon,
    val initialMuted: Boolean = false,
    val allowAdSkipping: Boolean = true,
    val skipButtonText: Int = R.string.sx_skip_ad,
    val skipButtonStyle: Int = R.style.SxSkipButton,
    val showPlaybackProgress: Boolean = true,
    val progressBarStyle: Int = R.style.SxProgressBar,
    val onEndBehaviour: SxOnEndBehaviour = SxOnEndBehaviour.NONE,
    val repeatButtonStyle: Int = R.style.SxRepeatButton,
    val layoutConfiguration: SxLayoutConfiguration = SxLayoutConfiguration(),
)

fun SxConfiguration.isInstream() = useCase == SxAdUseCase.INSTREAM
