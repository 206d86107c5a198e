/*
 * Makes auth.AccountLevels reachable as LevelRules.AccountLevels.
 */
package app.util2

object LevelRules {
    val AccountLevels = auth.AccountLevels
}
