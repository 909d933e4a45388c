/*
 * Runs an outstream video ad through a state machine built from DSL rules. Each rule pairs an
 * event, sometimes narrowed by a data type or value, with the states it applies in. Rules marked
 * exec only run side effects on the messenger and wrapper, while execAndSet blocks also return the
 * next state. The usual path is IDLE, AD_TAG_REQUESTED, AD_TAG_LOADED, AD_SLOT_STARTED on becoming
 * visible, MEDIA_LOADED, MEDIA_ACTIVE sub-states, then MEDIA_ENDED or AD_SKIPPED, and finally
 * AD_SLOT_COMPLETED, where a repeat leads back to MEDIA_LOADED. Click-through states carry whether
 * media was playing, so playback can be restored afterwards.
 */
package tv.spotx.smartclientandroid.lib.outstream.statemachine

import android.view.View
import de.galrovan.utils.statemachine.IMachineExHolder
import de.galrovan.utils.statemachine.MachineDsl
import de.galrovan.utils.statemachine.MachineEx
import de.galrovan.utils.statemachine.combo
import tv.spotx.smartclientandroid.lib.dto.core.SxAdInfoEventType

/**
 * Holds the rule set and the machine built from it; wrapper supplies the view, play button and
 * options, and messenger holds player flags and commands.
 */
internal class OutstreamStateMachine(
    private val wrapper: OutstreamWrapper,
    private val messenger: OutstreamMessenger
) : IMachineExHolder {

    val conditions: suspend MachineDsl.() -> Unit = {

        // request ad
        +OutstreamEvent.ON_AD_REQUEST * OutstreamData.AdRequest + OutstreamState.IDLE execAndSet {
            val data = data as OutstreamData.AdRequest
            // The request parameters are stored on the messenger before requestAds is called.
            messenger.loadAdsParams = data.value
            messenger.requestAds()
            OutstreamState.AD_TAG_REQUESTED
        }

        +OutstreamEvent.ON_AD_TAG_LOADED * OutstreamData.AutoPlay + OutstreamState.AD_TAG_REQUESTED execAndSet {
            val data = data as OutstreamData.AutoPlay
            // With autoplay the ad starts muted; otherwise the play button is shown disabled at
            // half alpha, which the MEDIA_LOADED rule later checks for to re-enable it.
            if (data.value) {
                messenger.muted = true
                messenger.updateMuted()
            } else {
                // disable play button
                wrapper.view?.post {
                    wrapper.playButton.apply {
                        visibility = View.VISIBLE
                        isEnabled = false
                        alpha = 0.5f
                        text = wrapper.loadAdOptions.btnPlayStartText
                    }
                }
            }
            OutstreamState.AD_TAG_LOADED
        }

        +OutstreamEvent.ON_MEDIA_LOAD_REQUEST * OutstreamData.MediaUrl + OutstreamState.AD_SLOT_STARTED + OutstreamState.MEDIA_ENDED + OutstreamState.AD_SKIPPED execAndSet {
            val data = data as OutstreamData.MediaUrl
            // Allowed from AD_SLOT_STARTED, MEDIA_ENDED and AD_SKIPPED, so another media can load
            // in the slot after one ends or is skipped; slot and media are set before loadSlot.
            messenger.setSlot()
            messenger.setMedia(data.value)
            messenger.loadSlot()
            OutstreamState.MEDIA_LOADED
        }

        +OutstreamEvent.ON_MEDIA_PLAYBACK_STATE_CHANGED * OutstreamData.MediaPlaybackState + OutstreamState.MEDIA_LOADED + OutstreamState.MEDIA_ACTIVE execAndSet e@{
            val data = data as OutstreamData.MediaPlaybackState
            // Every reported playback state is recorded and passed to open measurement before the
            // next state is chosen, errors included.
            messenger.activeMediaPlaybackState = data.value
            data.value.openMeasurementMediaEvent()
            // A playback error ends the media the same way End does.
            if (data.value is MediaPlaybackState.Error) {
                return@e OutstreamState.MEDIA_ENDED
            }

            // End ends the media from both states too; playing, buffering and paused move to
            // MEDIA_ACTIVE's sub-state.
            if (data.value == MediaPlaybackState.End) {
                return@e OutstreamState.MEDIA_ENDED
            }

            // Any other playback state maps through activeState, so entering that sub-state fires
            // the matching enter rule below.
            data.value.activeState
        }

        +OutstreamEvent.ON_VARIANT_CHANGED * OutstreamData.Variant exec {
            val data = data as OutstreamData.Variant
            // This rule names no state, unlike the request and media rules.
            messenger.setVariant(data.value)
            messenger.activeVariant = data.value
        }

        // visibility change
        +OutstreamEvent.ON_VISIBILITY_CHANGED * OutstreamData.Visibility + OutstreamState.MEDIA_ACTIVE + OutstreamState.MEDIA_LOADED exec {
            val data = data as OutstreamData.Visibility
            messenger.visibility = data.value
            // Visibility is stored and reported to open measurement in both MEDIA_LOADED and
            // MEDIA_ACTIVE.
            data.value.openMeasurementVisibility()
            // Leaving view pauses playing media.
            if (data.value == OutstreamData.StateVisibility.HIDDEN) messenger.pauseMediaIfPlaying()
        }

        +OutstreamEvent.ON_VISIBILITY_CHANGED * OutstreamData.Visibility(OutstreamData.StateVisibility.VISIBLE) + OutstreamState.AD_TAG_LOADED execAndSet {
            // The slot only starts once the loaded ad becomes visible, whether or not autoplay is
            // on.
            OutstreamState.AD_SLOT_STARTED
        }

        +SxAdInfoEventType.ON_AD_VERIFICATION_DETECTED exec {
            // Viewability measurement is switched on when a verification is detected; this rule
            // names no state.
            messenger.useViewabilityMeasurements = true
            wrapper.view?.enableAndroidOMViewabilityTracking()
            messenger.onVendorInfoAvailable = true
        }

        +SxAdInfoEventType.ON_AD_ERROR + OutstreamState.AD_SLOT_STARTED exec {
            // Ad errors are only acted on while the slot has started.
            messenger.setAdError()
        }

        +SxAdInfoEventType.ON_AD_SKIPPABLE_STATE_CHANGE exec {
            (data as? SxAdInfoData.AdInfoData)?.sxAdDuration?.also { duration ->
                messenger.updateMaxSkip(duration)
            }
        }

        +OutstreamEvent.ON_SKIP_AD_TAPPED + OutstreamState.MEDIA_ACTIVE execAndSet {
            // Skipping marks the ad as ended, as slot completion does.
            wrapper.adEnded = true
            OutstreamState.AD_SKIPPED
        }

        +OutstreamEvent.ON_REPEAT_AD_SELECTED + OutstreamState.AD_SLOT_COMPLETED execAndSet {
            // The replay setup is posted to the view's thread; the two flags are set before the
            // seek to 0 so play and unpause can follow once the open measurement reverse ends.
            wrapper.view?.post {
                messenger.pauseMediaIfPlaying()
                messenger.playAfterOpenMeasurementReverseEnded = true
                messenger.unpauseAfterOpenMeasurementReverseEnded = true
                messenger.setPlayerPosition(0)
            }
            OutstreamState.MEDIA_LOADED
        }

        +SxAdInfoEventType.ON_AD_SLOT_COMPLETE execAndSet {
            // Slot completion names no state, so adEnded is set and AD_SLOT_COMPLETED is entered
            // from wherever the machine is.
            wrapper.adEnded = true
            OutstreamState.AD_SLOT_COMPLETED
        }

        +OutstreamEvent.ON_PUBLIC_AD_CHANGED * OutstreamData.PublicAd exec {
            val data = data as OutstreamData.PublicAd
            // Muted only when isMuted is exactly true; a null ad or null data leaves sound on.
            messenger.muted = data.value?.data?.isMuted == true
        }

        +OutstreamEvent.ON_USER_TAP_ON_AD + OutstreamState.MEDIA_ACTIVE execAndSet {
            // remember the playback state so it can be restored after the dialog
            val playingBeforeDialog = messenger.mediaIsPlaying
            // The flag is read before pausing, otherwise it would always be false.
            messenger.pauseMediaIfPlaying()
            // The returned state carries BeforeDialogPlaybackState, which the click-through rules
            // below match on.
            OutstreamState.CLICK_THROUGH_ACTIVE.CLICK_THROUGH_DIALOG_OPENED * OutstreamData.BeforeDialogPlaybackState(playingBeforeDialog)
        }

        +OutstreamEvent.ON_USER_CLICK_THROUGH_DECISION * OutstreamData.ClickThroughDecision + (OutstreamState.CLICK_THROUGH_ACTIVE.CLICK_THROUGH_DIALOG_OPENED * OutstreamData.BeforeDialogPlaybackState) execAndSet {
            val data = data as OutstreamData.ClickThroughDecision
            // Missing or mistyped state data reads as false, so the media stays paused.
            val playingBeforeDialog = (state.data as? OutstreamData.BeforeDialogPlaybackState)?.value == true
            when (data.value) {
                OutstreamMessenger.ClickThroughDialogData.ClickThroughDialogResult.JUST_CLOSED -> {
                    if (playingBeforeDialog) {
                        messenger.playMedia()
                        OutstreamState.MEDIA_ACTIVE.MEDIA_PLAYING
                    } else {
                        OutstreamState.MEDIA_ACTIVE.MEDIA_PAUSED
                    }
                }

                OutstreamMessenger.ClickThroughDialogData.ClickThroughDialogResult.EXTERNAL_BROWSING_SETUP -> {
                    // The playing flag is copied into each following click-through state and only
                    // used when the second VISIBLE event arrives.
                    OutstreamState.CLICK_THROUGH_ACTIVE.CLICK_THROUGH_EXPECT_BROWSER_OPEN * OutstreamData.BeforeDialogPlaybackState(playingBeforeDialog)
                }
            }
        }

        +OutstreamEvent.ON_VISIBILITY_CHANGED * OutstreamData.Visibility(OutstreamData.StateVisibility.VISIBLE) + (OutstreamState.CLICK_THROUGH_ACTIVE.CLICK_THROUGH_EXPECT_BROWSER_OPEN * OutstreamData.BeforeDialogPlaybackState) execAndSet {
            val playingBeforeDialog = (state.data as? OutstreamData.BeforeDialogPlaybackState)?.value == true
            // The first VISIBLE after external browsing setup only advances the click-through
            // step.
            OutstreamState.CLICK_THROUGH_ACTIVE.CLICK_THROUGH_EXPECT_APP_RETURN * OutstreamData.BeforeDialogPlaybackState(playingBeforeDialog)
        }

        +OutstreamEvent.ON_VISIBILITY_CHANGED * OutstreamData.Visibility(OutstreamData.StateVisibility.VISIBLE) + (OutstreamState.CLICK_THROUGH_ACTIVE.CLICK_THROUGH_EXPECT_APP_RETURN * OutstreamData.BeforeDialogPlaybackState) execAndSet {
            // Playback resumes only if it was playing before the dialog; otherwise the media
            // returns to MEDIA_PAUSED.
            if ((state.data as? OutstreamData.BeforeDialogPlaybackState)?.value == true) {
                messenger.playMedia()
                OutstreamState.MEDIA_ACTIVE.MEDIA_PLAYING
            } else {
                OutstreamState.MEDIA_ACTIVE.MEDIA_PAUSED
            }
        }

        +OutstreamState.MEDIA_LOADED exec { // enter state
            messenger.onActiveMediaLoaded()
            wrapper.view?.post {
                // A half alpha marks the button disabled by the non-autoplay path; an already
                // enabled button is left alone.
                if (wrapper.playButton.alpha == 0.5f) {
                    wrapper.playButton.apply {
                        text = wrapper.loadAdOptions.btnPlayText
                        isEnabled = true
                        alpha = 1.0f
                    }
                }
            }
        }

        +OutstreamState.MEDIA_ACTIVE.MEDIA_PLAYING exec { // enter state
            messenger.onMediaPlaying()
        }

        +OutstreamState.MEDIA_ACTIVE.MEDIA_BUFFERING exec { // enter state
            messenger.onMediaBuffering()
        }

        +OutstreamState.MEDIA_ACTIVE.MEDIA_PAUSED exec { // enter state
            messenger.onMediaPause()
        }

        +OutstreamState.MEDIA_ENDED exec {
            // Entered both on End and on playback errors.
            messenger.reverseEndedAndNotify()
        }

        +OutstreamState.AD_SLOT_COMPLETED exec {
            // The play button is hidden on the view's thread, while the completion callback runs
            // straight away.
            wrapper.view?.post {
                wrapper.playButton.visibility = View.GONE
            }
            messenger.onAdSlotCompleted()
        }
    }

    /**
     * The machine starts in IDLE and is driven by the rules in conditions.
     */
    override val machine = MachineEx(OutstreamState.IDLE.combo, conditions)
}
