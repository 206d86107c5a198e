package res

/** Layouts, by the names the code uses. */
object Layouts {
    val fragInfo = R.layout.frag_info
    val fragAutomotiveSplash = R.layout.frag_automotive_splash
    val dialog_account_required = R.layout.dialog_account_required
    val dialog_login = R.layout.dialog_login
    val dialog_validation_required = R.layout.dialog_validation_required
    val dialog_favs = R.layout.dialog_favs
}
