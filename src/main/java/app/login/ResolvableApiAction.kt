package app.login

import C2.h_2

/**
 * action holds one of the ACTION_ constants declared below.
 */
data class ResolvableApiAction(
  val resolvableApiException: h_2,
  val action: Int
) {
  companion object {
    val ACTION_SAVE = 3
    val ACTION_READ = 1
  }
}
