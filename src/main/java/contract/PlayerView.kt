/*
 * Declares the callbacks a player uses to report loading, play state, progress, stop and errors
 * back to the play screen.
 */
package contract

import android.content.Context
import recording.AudioDetails

/**
 * The play screen, as the player reports to it.
 */
interface PlayerView {

    fun getAppContext(): Context

    fun onAudioLoaded(audioDetails: AudioDetails?)

    fun setPlayingState(isPlaying: Boolean)

    fun onPlaybackStopped()

    /** Position in ms. */
    fun updateProgress(position: Int)

    fun onError(msg: String)
}
