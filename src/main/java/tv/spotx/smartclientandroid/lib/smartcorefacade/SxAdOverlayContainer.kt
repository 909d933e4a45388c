/*
 * Builds and drives an ad overlay: a ConstraintLayout holding a title and, depending on
 * SxConfiguration, mute and unmute buttons, a skip button, a playback progress bar and a repeat
 * button. Dependencies are fetched lazily from the Koin root scope. Visibility changes are posted
 * to mainScope through launchEx. Mute changes from IMuteToggle flow through configureMuteState so
 * that only one of the two mute buttons is visible. Button taps go to SmartCoreFacade or
 * SxAdSlotDelegate for instream, and to OutstreamStateMachine for outstream. release() stops the
 * mute observation and drops every view reference, after which the visibility setters find null
 * views and do nothing.
 */
package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import de.galrovan.utils.coroutines.builder.launchEx
import de.galrovan.utils.coroutines.scope.MainCoroutineScope
import de.galrovan.utils.statemachine.combo
import kotlinx.coroutines.Job
import tv.spotx.smartclientandroid.lib.di.IKoinDi
import tv.spotx.smartclientandroid.lib.dto.SxAdUseCase
import tv.spotx.smartclientandroid.lib.dto.SxConfiguration
import tv.spotx.smartclientandroid.lib.dto.SxOnEndBehaviour
import tv.spotx.smartclientandroid.lib.dto.isInstream
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamEvent
import tv.spotx.smartclientandroid.lib.outstream.statemachine.OutstreamStateMachine
import tv.spotx.smartclientandroid.lib.utils.IDebugSettings
import de.galrovan.utils.misc.asUnit
import tv.spotx.smartclientandroid.lib.utils.ifN
import tv.spotx.smartclientandroid.lib.utils.isVisible
import tv.spotx.smartclientandroid.lib.utils.nullIfBlank
import tv.spotx.smartclientandroid.lib.utils.screenHeight
import tv.spotx.smartclientandroid.lib.utils.screenWidth
import tv.spotx.smartclientandroid.lib.utils.setGone
import tv.spotx.smartclientandroid.lib.utils.setVisible
import tv.spotx.smartclientandroid.lib.utils.toGone
import kotlin.math.max

/**
 * Delegating IKoinDi to koinDi is what makes getKoin() available to every lazy lookup below.
 */
internal class SxAdOverlayContainer(koinDi: IKoinDi) : IKoinDi by koinDi {

    private val context: Context by lazy { getKoin().rootScope.get<Context>() }
    private val config: SxConfiguration by lazy { getKoin().rootScope.get<SxConfiguration>() }
    val mainScope: MainCoroutineScope by lazy { getKoin().rootScope.get<MainCoroutineScope>() }

    private val muteToggle: IMuteToggle by lazy { getKoin().rootScope.get<IMuteToggle>() }
    /**
     * Unlike the lazy fields, this initializer runs at construction, before the init block builds
     * the views, so muteToggle is resolved and observed first; the returned function is the only
     * way to stop the observation and is called from release().
     */
    private val volumeUnObserve: () -> Unit = muteToggle.muteObservable.observe { muted ->
        configureMuteState(muted)
    }

    val facade: SmartCoreFacade by lazy { getKoin().rootScope.get<SmartCoreFacade>() }
    val adSlotDelegate: SxAdSlotDelegate by lazy { getKoin().rootScope.get<SxAdSlotDelegate>() }
    private val clickThroughHandler: IClickThroughHandler by lazy { getKoin().rootScope.get<IClickThroughHandler>() }
    val outstreamStateMachine: OutstreamStateMachine by lazy { getKoin().rootScope.get<OutstreamStateMachine>() }

    /**
     * Setting true hides both mute buttons; setting false re-derives which one to show from the
     * current muteToggle.mute instead of restoring an earlier state.
     */
    private var hideMute: Boolean
        get() = muteVisible || unMuteVisible
        set(value) {
            if (value) {
                muteVisible = false
                unMuteVisible = false
            } else {
                configureMuteState(
                    muteToggle.mute,
                )
            }
        }

    /**
     * Unmuted shows the mute button and muted shows the unmute button, so exactly one is visible;
     * each setter below launches again, so the change reaches the views after a second main-scope
     * hop.
     */
    private fun configureMuteState(muted: Boolean) = mainScope.launchEx {
        muteVisible = !muted
        unMuteVisible = muted
    }

    var root: ConstraintLayout? = null

    private var title: TextView? = null
    private var muteButton: ImageView? = null
    private var unMuteButton: ImageView? = null
    private var skipButton: TextView? = null
    private var progressBar: ProgressBar? = null
    private var repeatButton: ImageView? = null

    init {
        root = create(context, config)

        if (config.isInstream()) {
            // resolves the click-through handler on the main scope
            mainScope.launchEx { clickThroughHandler }
        }
    }

    fun release() {
        volumeUnObserve()
        root = null
        title = null
        muteButton = null
        unMuteButton = null
        skipButton = null
        progressBar = null
        repeatButton = null
    }

    /**
     * Has no backing field: the value lives only in the button's visibility, and INVISIBLE rather
     * than GONE keeps its space in the layout.
     */
    private var muteVisible: Boolean
        set(value) {
            mainScope.launchEx {
                muteButton?.visibility = if (value) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }.asUnit()
        }
        get() = muteButton?.visibility == View.VISIBLE

    private var unMuteVisible: Boolean
        set(value) {
            mainScope.launchEx {
                unMuteButton?.visibility = if (value) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }.asUnit()
        }
        get() = unMuteButton?.visibility == View.VISIBLE

    /**
     * toggleMute's result feeds configureMuteState, so the buttons follow the new state even
     * before the observer fires.
     */
    fun onToggleMute(): Job = configureMuteState(muteToggle.toggleMute())

    /**
     * Hiding uses GONE on root and also switches off the progress display, so a hidden overlay
     * leaves no progress running.
     */
    var isVisible: Boolean
        get() = root.isVisible
        set(value) = mainScope.launchEx {
            root.setGone(!value)

            if (!value) {
                progressBar?.let { it.getController()?.progressVisible = false }
            }
        }.asUnit()

    /**
     * Showing the repeat button hides both mute buttons; hiding it brings back the one that
     * matches the current mute state.
     */
    var repeatButtonVisible: Boolean
        get() = repeatButton.isVisible
        set(value) = mainScope.launchEx {
            repeatButton.setVisible(value)
            hideMute = value
        }.asUnit()

    /**
     * Reads false when there is no progress bar or it has no controller; unlike the other setters
     * this one is not posted to mainScope.
     */
    var progressVisible: Boolean
        get() = progressBar?.getController()?.progressVisible == true
        set(value) {
            progressBar?.let { it.getController()?.progressVisible = value }
        }

    private fun create(context: Context, config: SxConfiguration): ConstraintLayout {
        val layout = ConstraintLayout(context)
        // The overlay starts hidden and appears only once isVisible is set to true.
        layout.toGone()
        setupViews(layout, context, config)
        setupLayout(layout, config)

        return layout
    }

    private fun setupViews(layout: ConstraintLayout, context: Context, config: SxConfiguration) {
        layout.id = View.generateViewId()
        val title = TextView(ContextThemeWrapper(context, config.titleStyle), null, 0).apply {
            id = View.generateViewId()

            // nullIfBlank turns a blank debug title into null, so only a non-blank debug title is
            // applied here.
            val debugTitle = IDebugSettings.debugSettings?.adTitle?.nullIfBlank()
            debugTitle?.let { text = it }
            debugTitle.ifN { config.overlayTexts?.adTitle?.let { text = it } }

            isClickable = false
            layout.addView(this)
        }

        this.title = title

        // Both mute buttons are created together or not at all, and a zero style for either icon
        // turns the whole toggle off.
        if (config.showMuteToggleButton && config.muteIconStyle != 0 && config.unmuteIconStyle != 0) {
            this.muteButton = ImageView(ContextThemeWrapper(context, config.muteIconStyle), null, 0).apply {
                id = View.generateViewId()
                setOnClickListener {
                    onToggleMute()
                }
                layout.addView(this)
            }

            // Shares the click handler and the bottom-end anchor with the mute button; they sit on
            // top of each other and visibility decides which one shows.
            this.unMuteButton = ImageView(ContextThemeWrapper(context, config.unmuteIconStyle), null, 0).apply {
                id = View.generateViewId()
                setOnClickListener {
                    onToggleMute()
                }
                layout.addView(this)
            }
        }

        // A zero text resource disables the skip button even when skipping is allowed, because
        // setText needs a real resource id.
        if (config.allowAdSkipping && config.skipButtonText != 0) {
            this.skipButton = TextView(ContextThemeWrapper(context, config.skipButtonStyle), null, 0).apply {
                id = View.generateViewId()

                toGone()
                setText(config.skipButtonText)

                setOnClickListener {
                    when (config.useCase) {
                        // The button is hidden before the facade skips the ad, so it cannot be
                        // tapped again while the skip is in progress.
                        SxAdUseCase.INSTREAM -> mainScope.launchEx {
                            skipVisible = false
                            facade.skipCurrentAd()
                        }
                        SxAdUseCase.OUTSTREAM -> outstreamStateMachine
                            .fireAndForget(OutstreamEvent.ON_SKIP_AD_TAPPED.combo)
                    }
                }

                layout.addView(this)
            }
        }

        if (config.showPlaybackProgress) {
            // The bar is built by ProgressBarController with this container; progressVisible later
            // reaches it through getController().
            this.progressBar = ProgressBarController.create(layout, this)
        }

        // Only the REPEAT_BUTTON end behaviour creates this view; with any other behaviour
        // repeatButtonVisible stays false.
        if (config.onEndBehaviour == SxOnEndBehaviour.REPEAT_BUTTON) {
            this.repeatButton = ImageView(ContextThemeWrapper(context, config.repeatButtonStyle), null, 0).apply {
                id = View.generateViewId()
                toGone()
                setOnClickListener {
                    // Instream repeats go straight to the slot delegate, while outstream repeats
                    // go through the state machine as an event.
                    if (config.isInstream()) {
                        adSlotDelegate.repeatAd()
                    } else {
                        outstreamStateMachine
                            .fireAndForget(OutstreamEvent.ON_REPEAT_AD_SELECTED.combo)
                    }
                }
                layout.addView(this)
            }
        }
    }

    /**
     * isEnabled is set together with visibility, so a hidden skip button also refuses clicks.
     */
    var skipVisible: Boolean
        get() = skipButton.isVisible
        set(value) = mainScope.launchEx {
            skipButton?.isEnabled = value
            skipButton.setVisible(value)
        }.asUnit()

    private fun setupLayout(layout: ConstraintLayout, config: SxConfiguration) {
        layout.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        val constraintSet = ConstraintSet()
        title?.let {
            constraintSet.constrainWidth(it.id, WRAP_CONTENT)
            constraintSet.constrainHeight(it.id, WRAP_CONTENT)
            constraintSet.connect(it.id, TOP, PARENT_ID, TOP)
            constraintSet.connect(it.id, START, PARENT_ID, START)
        }
        muteButton?.let {
            constraintSet.constrainWidth(it.id, WRAP_CONTENT)
            constraintSet.constrainHeight(it.id, WRAP_CONTENT)
            constraintSet.connect(it.id, BOTTOM, PARENT_ID, BOTTOM)
            constraintSet.connect(it.id, END, PARENT_ID, END)
        }
        unMuteButton?.let {
            constraintSet.constrainWidth(it.id, WRAP_CONTENT)
            constraintSet.constrainHeight(it.id, WRAP_CONTENT)
            constraintSet.connect(it.id, BOTTOM, PARENT_ID, BOTTOM)
            constraintSet.connect(it.id, END, PARENT_ID, END)
        }
        skipButton?.let {
            constraintSet.constrainWidth(it.id, WRAP_CONTENT)
            constraintSet.constrainHeight(it.id, WRAP_CONTENT)
            constraintSet.connect(it.id, END, PARENT_ID, END)

            // The skip button sits above the mute button when one exists, so the two never
            // overlap; without it the skip button drops to the bottom edge.
            if (muteButton != null) {
                constraintSet.connect(it.id, BOTTOM, muteButton!!.id, TOP)
            } else {
                constraintSet.connect(it.id, BOTTOM, PARENT_ID, BOTTOM)
            }
        }
        progressBar?.let {
            constraintSet.constrainWidth(it.id, MATCH_PARENT)
            constraintSet.constrainHeight(it.id, WRAP_CONTENT)
            constraintSet.connect(it.id, BOTTOM, PARENT_ID, BOTTOM)

            // The maximum is the larger screen dimension, e.g. 1080 by 1920 gives 1920, so one
            // range serves portrait and landscape.
            it.max = max(it.context.screenWidth(), it.context.screenHeight())

            it.setVisible(false)
        }
        // Only sized to the parent and given no connections, unlike the other views.
        repeatButton?.let {
            constraintSet.constrainWidth(it.id, MATCH_PARENT)
            constraintSet.constrainHeight(it.id, MATCH_PARENT)
        }
        // Constraints are applied only after every optional view has been added, because
        // ConstraintSet refers to views by their generated ids.
        constraintSet.applyTo(layout)

        // Sets the starting state: skip and repeat are hidden and the mute buttons follow
        // config.initialMuted; hiding repeat also queues a mute refresh from muteToggle.mute.
        skipVisible = false
        repeatButtonVisible = false
        configureMuteState(config.initialMuted)
    }
}
