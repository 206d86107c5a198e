package devices

import android.radioparadise.com.core.managers.PlayerManager
import testing.waitFor

/** How long playback and network steps may take on a busy machine. */
const val LONG = 30_000L

/** Lets PlaybackController's 500 ms window for repeated commands pass. */
fun settle() = waitFor(700) { false }

/**
 * A not-stopped state with no song title yet does not count as playing.
 */
fun playing(): Boolean = PlayerManager.readState().let { !it.stopped && it.songBlock.positionSongInfo.title.isNotEmpty() }
