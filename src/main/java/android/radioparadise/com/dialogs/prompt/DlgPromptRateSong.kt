/*
 * Shows a rating prompt with buttons for 1 to 10 for one song, plus an optional Comment button
 * that opens the comment prompt or an account dialog. As with the comment prompt, the SongInfo
 * travels as Moshi JSON in the arguments and is decoded in onCreateDialog. Every rating button
 * shares this fragment as its click listener. onClick maps the clicked id to a rating string,
 * passes it to SongDataCache.rateSong and dismisses. The current rating is marked with a white
 * border, and the clear button is hidden when there is no rating.
 */
package android.radioparadise.com.dialogs.prompt

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.core.managers.AccountManager
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.radioparadise.com.dialogs.login.DlgAccountRequired
import android.radioparadise.com.dialogs.login.DlgValidationRequired
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import app.api.ApiClient
import app.download.SongDataCache
import mehdi.sakout.fancybuttons.FancyButton
import android.radioparadise.com.R

class DlgPromptRateSong : DlgFullscreen(), View.OnClickListener {
    companion object Factory {
        fun newInstance(songInfo: SongInfo, showCommentButton: Boolean): DlgPromptRateSong {
            val fragment = DlgPromptRateSong()
            val songInfoJson = ApiClient.instance.createMoshi().adapter(SongInfo::class.java).toJson(songInfo)
            fragment.arguments = Bundle().apply {
                putString("songInfoJson", songInfoJson)
                putBoolean("showCommentButton", showCommentButton)
            }
            return fragment
        }
    }

    var songInfo: SongInfo? = null
        private set

    /**
     * Each rating id maps to its own number as a string. rating_clear sends an empty string, and
     * any other view, including a null one, sends "0". For example, tapping rating_7 calls
     * rateSong with "7".
     */
    override fun onClick(v: View?) {
        val rating = when {
            v?.id == R.id.rating_1 -> "1"
            v?.id == R.id.rating_2 -> "2"
            v?.id == R.id.rating_3 -> "3"
            v?.id == R.id.rating_4 -> "4"

            v?.id == R.id.rating_5 -> "5"
            v?.id == R.id.rating_6 -> "6"
            v?.id == R.id.rating_7 -> "7"
            v?.id == R.id.rating_8 -> "8"
            v?.id == R.id.rating_9 -> "9"
            v?.id == R.id.rating_10 -> "10"
            v?.id == R.id.rating_clear -> ""
            else -> "0"
        }
        // songInfo is set in onCreateDialog, which runs before any button can be clicked.
        SongDataCache.instance.rateSong(songInfo!!, rating)
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = ApiClient.instance.createMoshi().adapter(SongInfo::class.java)
        val songInfoJson = requireArguments().getString("songInfoJson")!!
        songInfo = adapter.fromJson(songInfoJson)
        val showCommentButton = requireArguments().getBoolean("showCommentButton")

        val songId = songInfo!!.song_id
        val songTitle = songInfo!!.title
        val songArtist = songInfo!!.artist
        val songCache = SongDataCache.instance.getOrCreateSong(songInfo!!)
        // The cache entry's rating is used when there is one. Only when getOrCreateSong returns
        // null does the rating carried in the arguments' SongInfo decide which button is marked.
        val userRating = if (songCache != null) {
            songCache.user_rating
        } else {
            songInfo!!.user_rating
        }

        // RateFocusCallback takes the place of the plain DialogStyle here, so rating_10 gets focus
        // once the dialog is shown.
        return MaterialDialog(requireContext(), RateFocusCallback())
            .customView(R.layout.dlg_prompt_rate_song, null, true, true, false)
            .negativeButton(R.string.dismiss) {}
            .also { dialog ->
                if (showCommentButton) {
                    dialog.positiveButton(null, "Comment") {
                        // Requires the dialog's context to be an AppCompatActivity; the cast
                        // throws otherwise.
                        val activity = context as AppCompatActivity
                        val fm: FragmentManager = activity.supportFragmentManager

                        // The checks run in order. Basic level opens the comment prompt; otherwise
                        // premium level asks for validation; otherwise the user is told an account
                        // is needed. Each of these is shown on the activity's fragment manager
                        // before this dialog closes.
                        if (AccountManager.hasBasicLevel()) {
                            DlgPromptComment.newInstance(songInfo!!).show(fm, "promptAddCacheBlock")
                        } else if (AccountManager.hasPremiumLevel()) {
                            DlgValidationRequired.create("comment").show(fm, "promptValidation")
                        } else {
                            DlgAccountRequired.create("comment").show(fm, "promptAccountRequired")
                        }

                        dismiss()
                    }
                }
            }
            .also { dialog ->
                val view = dialog.view
                view.findViewById<TextView>(R.id.song_title).text = songTitle
                view.findViewById<TextView>(R.id.song_artist).text = songArtist
                val rating1 = view.findViewById<View>(R.id.rating_1)
                rating1.setOnClickListener(this)
                // Each rating view is cast to FancyButton, so the layout must use that class for
                // all ten. The one whose number equals userRating, for example "4" for rating_4,
                // gets a white border.
                if (userRating == "1") (rating1 as FancyButton).setBorderColor(Color.WHITE)
                val rating2 = view.findViewById<View>(R.id.rating_2)
                rating2.setOnClickListener(this)
                if (userRating == "2") (rating2 as FancyButton).setBorderColor(Color.WHITE)
                val rating3 = view.findViewById<View>(R.id.rating_3)
                rating3.setOnClickListener(this)
                if (userRating == "3") (rating3 as FancyButton).setBorderColor(Color.WHITE)
                val rating4 = view.findViewById<View>(R.id.rating_4)
                rating4.setOnClickListener(this)
                if (userRating == "4") (rating4 as FancyButton).setBorderColor(Color.WHITE)
                val rating5 = view.findViewById<View>(R.id.rating_5)
                rating5.setOnClickListener(this)
                if (userRating == "5") (rating5 as FancyButton).setBorderColor(Color.WHITE)
                val rating6 = view.findViewById<View>(R.id.rating_6)
                rating6.setOnClickListener(this)
                if (userRating == "6") (rating6 as FancyButton).setBorderColor(Color.WHITE)
                val rating7 = view.findViewById<View>(R.id.rating_7)
                rating7.setOnClickListener(this)
                if (userRating == "7") (rating7 as FancyButton).setBorderColor(Color.WHITE)
                val rating8 = view.findViewById<View>(R.id.rating_8)
                rating8.setOnClickListener(this)
                if (userRating == "8") (rating8 as FancyButton).setBorderColor(Color.WHITE)
                val rating9 = view.findViewById<View>(R.id.rating_9)
                rating9.setOnClickListener(this)
                if (userRating == "9") (rating9 as FancyButton).setBorderColor(Color.WHITE)
                val rating10 = view.findViewById<View>(R.id.rating_10)
                rating10.setOnClickListener(this)
                if (userRating == "10") (rating10 as FancyButton).setBorderColor(Color.WHITE)
                val ratingClear = view.findViewById<View>(R.id.rating_clear)
                ratingClear.setOnClickListener(this)
                // Both "0" and "" count as no rating, so there is nothing to clear. These are the
                // same values onClick sends for an unknown view and for clear.
                if (userRating == "0" || userRating == "") {
                    ratingClear.setVisibility(View.GONE)
                }
            }
    }
}
