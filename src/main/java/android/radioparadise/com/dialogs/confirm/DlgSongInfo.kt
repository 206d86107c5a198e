/*
 * Shows the details of one song in a custom layout. create copies the title, artist, album, year
 * and rating of a SongInfo into the fragment arguments as strings. onCreateDialog reads those keys
 * back, inflates R.layout.dlg_song_info and fills its four text views. The key names in create and
 * onCreateDialog must match, or the value reads as null.
 */
package android.radioparadise.com.dialogs.confirm

import style.DialogStyle

import com.afollestad.materialdialogs.MaterialDialog

import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.widget.TextView

import android.radioparadise.com.R

import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

class DlgSongInfo : DlgFullscreen() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val title = requireArguments().getString("title")
        val artist = requireArguments().getString("artist")
        val album = requireArguments().getString("album")
        val year = requireArguments().getString("year")

        val listenerRating = requireArguments().getString("listener_rating")

        val dialog = MaterialDialog(requireContext(), DialogStyle()).apply {

            customView(viewRes = R.layout.dlg_song_info)
            // With cancelable set to false, a back press or a tap outside does not close the
            // dialog; the OK button closes it.
            cancelable(false)

            negativeButton(R.string.ok) {}
        }

        // The text views are looked up in the custom view set up from R.layout.dlg_song_info, so
        // the ids must exist in that layout or findViewById returns null.
        val view = dialog.getCustomView()
        val tvTitle = view.findViewById<TextView>(R.id.tvInfoTitle)
        val tvArtist = view.findViewById<TextView>(R.id.tvInfoArtist)
        val tvAlbum = view.findViewById<TextView>(R.id.tvInfoAlbum)
        val tvRating = view.findViewById<TextView>(R.id.tvRating)

        tvTitle.text = title
        tvArtist.text = artist
        // The album and year are combined, so album Abbey Road with year 1969 gives "Abbey Road
        // (1969)". A null value prints as "null".
        tvAlbum.text = "$album ($year)"
        // A rating string of 8.5 shows as "rating: 8.5".
        tvRating.text = "rating: $listenerRating"

        return dialog
    }

    companion object {
        fun create(songInfo: SongInfo) : DlgSongInfo {
            val dlg = DlgSongInfo()
            dlg.arguments = Bundle().also {
                it.putString("title", songInfo.title)
                it.putString("artist", songInfo.artist)
                it.putString("album", songInfo.album)
                it.putString("year", songInfo.year)
                it.putString("listener_rating", songInfo.rating)
            }
            return dlg
        }
    }
}
