package util

/**
 * The same type as auth.AccountLevels, reachable from util.
 */
typealias AccountLevels = auth.AccountLevels
