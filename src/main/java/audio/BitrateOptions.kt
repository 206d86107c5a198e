package audio

import android.radioparadise.com.R
import android.radioparadise.com.core.app.App

/**
 * Labels of the audio quality indexes kept in CacheSettings; index i is the label of quality i,
 * in the same order as the settings lists and spinners (R.array.bitrate_labels).
 */
object BitrateOptions {
    /**
     * Read from resources on each call; a stored quality index must stay inside this array.
     */
    fun labels(): Array<String> = App.instance.resources.getStringArray(R.array.bitrate_labels)
}
