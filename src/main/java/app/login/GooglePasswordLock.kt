/*
 * Pairs a retrieved credential's non-empty id and password for LoginState.
 */
package app.login

data class GooglePasswordLock(val id: String, val password: String)
