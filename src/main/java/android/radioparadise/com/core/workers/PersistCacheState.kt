/*
 * Writes the given cache state to the default Paper book under the key "cacheState".
 */
package android.radioparadise.com.core.workers

import io.paperdb.Paper

class PersistCacheState(
    private val state: CacheState,
) : () -> Unit {
    override fun invoke() {
        Paper.book().write("cacheState", state)
    }
}
