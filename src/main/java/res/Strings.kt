package res

/** Strings, by the names the code uses. */
object Strings {
    val keep = R.string.keep
    val save = R.string.save
    val cancel = R.string.cancel
    val ok = R.string.ok
}
