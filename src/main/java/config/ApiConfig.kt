package config

import app.api.ApiClient

/**
 * Base of the web pages the app opens (song pages), without a trailing slash: the same server
 * and setting as the API client.
 */
object ApiConfig {
    /**
     * Every trailing slash is removed, so a base ending in "//" loses both.
     */
    fun baseUrl(): String = ApiClient.baseUrl().trimEnd('/')
}
