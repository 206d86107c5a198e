/*
 * Pairs a resolvable Play Services error with whether a read or a save raised it.
 */
package app.login

import com.google.android.gms.common.api.ResolvableApiException

data class ResolvableApiAction(
  val resolvableApiException: ResolvableApiException,
  val action: Int
) {
  companion object {
    val ACTION_SAVE = 3
    val ACTION_READ = 1
  }
}
