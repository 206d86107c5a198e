/*
 * Shows song history in a RecyclerView: each entry of viewState.historyList becomes a row with
 * title, artist, album, cover and a rating tint, and a loading row follows the last entry while
 * viewState.hasMore is set. Binding a row near the end asks the activity to load more history,
 * once per assigned view state. Assigning a new viewState allows that request again and redraws
 * every row. Tapping a row opens song info either as a dialog or by navigating in the activity's
 * nav graph.
 */
package app.history

import android.content.res.ColorStateList
import android.os.Bundle
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.dialogs.confirm.DlgSongInfo
import android.radioparadise.com.ui.frag.history.HistoryData
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavHost
import androidx.recyclerview.widget.RecyclerView
import android.radioparadise.com.R
import com.cratorsoft.act.ActRPHD_
import com.squareup.picasso.Picasso
import app.download.NetworkStateHolder
import app.download.SongDataCache
import store.RatingColors
import app.util2.DeviceFlags
import util2.ImageUtils

class HistoryAdapter(private val activity: ActRPHD_, viewState: HistoryViewState) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set once a load-more request has gone out for the current viewState, so later binds near the
     * end do not send it again until a new state arrives.
     */
    private var loadMoreRequested = false
    var viewState:HistoryViewState = viewState
        set(value) {
            field = value
            // Clearing the flag lets a later bind near the end request the next page;
            // notifyDataSetChanged rebinds every row because the whole list may differ.
            loadMoreRequested =false
            notifyDataSetChanged()
        }

    fun showSongInfo(historyData: HistoryData) {

        // On a television device or without a network connection the info is shown as a dialog
        // instead of by navigation.
        if (DeviceFlags.isTelevision() || NetworkStateHolder.isConnected() == false) {
            val fm = activity.supportFragmentManager
            DlgSongInfo.create(SongInfo.fromHistoryData(historyData)).show(fm, "songinfo")
        } else {

            val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
            drawer.closeDrawers()

            // The activity must implement NavHost or this cast throws.
            val navHost = activity as NavHost

            val currentDestination = navHost.navController.currentDestination!!

            // From now playing, the app navigates straight to song info with the song id as
            // argument.
            if (currentDestination.id == R.id.nav_now_playing) {
                val args = Bundle().apply { putString("song_id", historyData.song_id) }
                navHost.navController.navigate(R.id.action_to_song_info, args)
            } else if (currentDestination.id == R.id.nav_song_info) {
                // When song info is already showing, the activity updates it in place instead of
                // stacking another destination.
                activity.updateSongInfo(historyData.song_id)
            } else {
                val args = Bundle().apply {
                    putString("song_id", historyData.song_id)
                }
                // Pops back to now playing and keeps it, so the song info action starts from the
                // same destination as in the first branch.
                navHost.navController.popBackStack(R.id.nav_now_playing, false )
                navHost.navController.navigate(R.id.action_to_song_info, args)
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra slot is the loading row after the last entry.
        return if (viewState.hasMore) {
            viewState.historyList.size + 1
        } else {
            viewState.historyList.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 marks that trailing loading row and every entry row is type 0; for example 20
        // entries with hasMore give 21 items, and position 20 is type 1.
        return if (viewState.hasMore && position == viewState.historyList.size) {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Fires within the last four positions; for example with itemCount 21, binding any of
        // positions 17 to 20 qualifies, but only the first such bind sends the request.
        if (position > itemCount - 5 && viewState.hasMore && !loadMoreRequested) {
            loadMoreRequested = true
            activity.loadMoreHistory(viewState)
        }

        if(getItemViewType(position) == 0) {
            (holder as HistoryViewHolder).bind(position)
        } else {
            (holder as LoadingViewHolder).bindLoading(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history, parent, false)
            HistoryViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history_loading, parent, false)
            LoadingViewHolder(view)
        }
    }

    /**
     * Row for one history entry; historyData holds the entry last bound, so the click listener,
     * set once, opens whichever entry the recycled row currently shows.
     */
    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val artistView: TextView = itemView.findViewById(R.id.artist)
        private val albumView: TextView = itemView.findViewById(R.id.album)
        private val ratingIndicator: ImageView = itemView.findViewById(R.id.rating_indicator)
        private val container: LinearLayout = itemView.findViewById(R.id.container)
        private val coverView: ImageView = itemView.findViewById(R.id.cover)

        private var historyData: HistoryData? = null

        init {
            // historyData is read at click time, after bind has set it.
            container.setOnClickListener {  showSongInfo(historyData!!) }
        }

        fun bind(position: Int) {
            // position is below historyList.size here, because type 0 rows never use the loading
            // slot.
            historyData = viewState.historyList[position]

            titleView.text = historyData?.title
            artistView.text = historyData?.artist
            albumView.text = historyData?.album

            // Try to get SongData from cache
            val songData = SongDataCache.readSongData(historyData!!.song_id)

            // Load cover - use base64 from SongData if available, otherwise fall back to URL
            Picasso.get().cancelRequest(coverView) // A load for the row's previous entry must not land here
            coverView.setImageBitmap(null) // Clear previous image

            // A cached base64 cover takes precedence over the URL; when neither is present the
            // view stays cleared.
            if (songData?.cover_base64 != null) {
                // Decode base64 from SongData
                val bitmap = ImageUtils.decodeBase64(songData.cover_base64!!)
                coverView.setImageBitmap(bitmap)
            } else if (historyData!!.cover != null && historyData!!.cover != "") {
                // Fall back to loading from URL via Picasso
                val largeCoverUrl = historyData!!.cover!!.replace("/l/", "/m/")
                // The URL has its "/l/" segment replaced by "/m/" before loading, and the default
                // cover shows until the image arrives.
                Picasso.get().load(largeCoverUrl).fit().placeholder(R.drawable.default_cover).into(coverView)
            }

            // Use SongData rating if available, otherwise fall back to historyData.user_rating
            if (songData != null) {
                // A cached song's rating takes precedence over the rating stored in the history
                // entry.
                val ratingColor = RatingColors.forRating(songData.user_rating)
                ColorStateList.valueOf(ratingColor.color).let { ImageViewCompat.setImageTintList(ratingIndicator, it) }
            } else {
                val ratingColor = RatingColors.forRating(historyData!!.user_rating)
                ColorStateList.valueOf(ratingColor.color).let { ImageViewCompat.setImageTintList(ratingIndicator, it) }
            }
        }
    }

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The loading row has nothing to bind and shows only its inflated layout.
         */
        fun bindLoading(position: Int) {

        }
    }
}
