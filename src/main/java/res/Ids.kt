package res

/** View and menu item ids, by the names the code uses. */
object Ids {
    val webView = R.id.webView
    val toolbar = R.id.toolbar
    val actionCurrentSong = R.id.actionCurrentSong
    val actionDrawer = R.id.actionDrawer
    val actionOpenSite = R.id.actionOpenSite
    val bufferAheadValue = R.id.buffer_ahead_value
    val dataUsageSpinner = R.id.data_usage_spinner
    val audioQualityWifiSpinner = R.id.audio_quality_wifi_spinner
    val audioQualityCellSpinner = R.id.audio_quality_cell_spinner
    val bufferLabel = R.id.buffer_label
    val enableCheckBox = R.id.enable_checkbox
    val bufferAheadSeekBar = R.id.buffer_ahead_seekbar
    val btn_login = R.id.btn_login
    val btn_register = R.id.btn_register
    val txt_message = R.id.txt_message
    val btn_skip = R.id.btn_skip
    val edit_username = R.id.edit_username
    val edit_password = R.id.edit_password
    val btn_resend = R.id.btn_resend
    val txt_error = R.id.txt_error
    val btn_favs = R.id.btn_favs
}
