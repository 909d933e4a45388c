/*
 * Reads the music stream's volume and mute state from the AudioManager into two observables and
 * lets callers flip the mute. Each toggle adjusts the stream and then reads both values back, so
 * the observables hold what the device reports rather than what was asked for.
 */
package tv.spotx.smartclientandroid.lib.smartcorefacade

import android.media.AudioManager
import de.galrovan.utils.observable.Observable
import tv.spotx.smartclientandroid.lib.di.KoinDi

interface IMuteToggle {
    val muteObservable: Observable<Boolean>
    val mute: Boolean

    /** Mutes or unmutes the media and gives the new mute state. */
    fun toggleMute(): Boolean
}

interface IVolumeState {
    val volumeObservable: Observable<Float>
    val muteObservable: Observable<Boolean>
}

/** Volume and mute of the device's music stream, which the ad plays on. */
class MediaVolumeController private constructor(private val audioManager: AudioManager) : IMuteToggle, IVolumeState {
    override val volumeObservable = Observable(volume())
    override val muteObservable = Observable(audioManager.isStreamMute(STREAM))
    override val mute get() = muteObservable.value

    override fun toggleMute(): Boolean {
        // The direction comes from the last observed mute state, not from a fresh read of the
        // stream.
        audioManager.adjustStreamVolume(STREAM, if (mute) AudioManager.ADJUST_UNMUTE else AudioManager.ADJUST_MUTE, 0)
        muteObservable.value = audioManager.isStreamMute(STREAM)
        volumeObservable.value = volume()
        return mute
    }

    /**
     * Volume is the stream level as a fraction of its maximum, e.g. level 5 of 15 gives about
     * 0.33; a muted stream gives 0.
     */
    private fun volume() = if (audioManager.isStreamMute(STREAM)) 0f
    else audioManager.getStreamVolume(STREAM).toFloat() / audioManager.getStreamMaxVolume(STREAM)

    companion object {
        private const val STREAM = AudioManager.STREAM_MUSIC

        fun create(koinDi: KoinDi) = MediaVolumeController(koinDi.koin.get())
    }
}
