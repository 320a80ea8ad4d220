/*
 * Declares the commands the play screen gives its player, opened by attach with the screen and its
 * model and closed by detach.
 */
package contract

import com.cytedex.voicerecorder.bean.AudioInfo

/**
 * Playback of one recording, driven by the play screen.
 */
interface PlayerControl {

    fun attach(view: PlayerView, model: PlayerModel)

    /**
     * Drops the view, stops playback and releases the player.
     */
    fun detach()

    /**
     * ignoreFastDrag is true while the user drags the seek bar.
     */
    fun seekTo(offset: Int, ignoreFastDrag: Boolean)

    /** Back offset ms. */
    fun rewind(offset: Int)

    fun stop()

    fun playOrPause()

    fun loadAudio(info: AudioInfo)

    /** Ahead offset ms. */
    fun forward(offset: Int)
}
