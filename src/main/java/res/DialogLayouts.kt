package res

/** Dialog layouts, by the names the code uses. */
object DialogLayouts {
    val offlinePrefs = R.layout.dlg_prompt_edit_offline_prefs
    val dlgSongInfo = R.layout.dlg_song_info
}
