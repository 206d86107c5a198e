package favs

import android.radioparadise.com.core.managers.ChannelManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map

/** The favourites dialog's view model: follows ChannelManager's favourites counts and cutoff. */
class FavsViewModel : ViewModel() {
    /**
     * map follows ChannelManager's LiveData only while this one has active observers.
     */
    private val states: LiveData<FavsState> = ChannelManager.liveData().map { FavsState(it) }

    fun states(): LiveData<FavsState> = states
}
