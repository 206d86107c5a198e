package auth

/**
 * Account level thresholds: anonymous 0, logged in 2 and up, validated 3 and up.
 */
object AccountLevels {
    fun anonymousLevel(): Int = 0

    fun loggedInLevel(): Int = 1

    fun premiumLevel(): Int = 2

    fun basicLevel(): Int = 3

    /**
     * The same value as basicLevel, so a check against either accepts the same accounts.
     */
    fun validatedLevel(): Int = 3
}
