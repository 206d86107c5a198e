package res

/** Menus, by the names the code uses. */
object Menus {
    val menuInfo = R.menu.menu_info
}
