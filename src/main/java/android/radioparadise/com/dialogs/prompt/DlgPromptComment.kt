/*
 * Shows a prompt where the user types a comment on one song and posts it to SongDataCache. The
 * factory serializes the SongInfo to JSON with Moshi and stores it in the fragment arguments, and
 * onCreateDialog decodes it back, so the song travels through the Bundle rather than a
 * constructor. The dialog fills in the title and artist and keeps a reference to the comment field
 * for the Post button to read.
 */
package android.radioparadise.com.dialogs.prompt

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import android.app.Dialog
import android.os.Bundle
import android.radioparadise.com.core.data.SongInfo
import android.radioparadise.com.dialogs.fullscreen.DlgFullscreen
import android.widget.EditText
import android.widget.TextView
import app.api.ApiClient
import style.DialogStyle
import app.download.SongDataCache
import android.radioparadise.com.R

class DlgPromptComment : DlgFullscreen() {
    companion object Factory {
        fun newInstance(songInfo: SongInfo): DlgPromptComment {
            val fragment = DlgPromptComment()
            val songInfoJson = ApiClient.instance.createMoshi().adapter(SongInfo::class.java).toJson(songInfo)
            fragment.arguments = Bundle().apply {
                putString("songInfoJson", songInfoJson)
            }
            return fragment
        }
    }

    /**
     * Decoded from the arguments in onCreateDialog and null until then.
     */
    var songInfo: SongInfo? = null
        private set
    var commentInput: EditText? = null
        private set

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = ApiClient.instance.createMoshi().adapter(SongInfo::class.java)
        val songInfoJson = requireArguments().getString("songInfoJson")!!
        songInfo = adapter.fromJson(songInfoJson)
        val songTitle = songInfo!!.title
        val songArtist = songInfo!!.artist

        return MaterialDialog(requireContext(), DialogStyle())
            .customView(R.layout.dlg_prompt_comment, null, true, false, false)
            .negativeButton(R.string.dismiss) {}
            .positiveButton(null, "Post") {
                val comment = commentInput!!.text.toString()
                // Blank or whitespace-only text is not posted, but the dialog is dismissed either
                // way.
                if (!comment.isBlank()) {
                    SongDataCache.instance.addComment(songInfo!!, comment)
                }
                dismiss()
            }
            .apply {
                val view = this.view
                // Assigned here, before the dialog can be shown, so the Post handler can
                // dereference it with !!.
                commentInput = view.findViewById(R.id.comment_input)
                view.findViewById<TextView>(R.id.song_title).text = songTitle
                view.findViewById<TextView>(R.id.song_artist).text = songArtist
            }
    }
}
