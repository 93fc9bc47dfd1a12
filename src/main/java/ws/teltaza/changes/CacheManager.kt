/*
 * Keeps values in a process-wide map keyed by string. take removes the entry it returns, so a
 * stored value is read once and a later take gives null.
 */
package ws.teltaza.changes

class CacheManager {
    companion object {
        private val cache = mutableMapOf<String, Any>()

        @JvmStatic
        fun store(key: String, value: Any) {
            cache[key] = value
        }

        @JvmStatic
        fun take(key: String): Any? {
            return cache.remove(key)
        }
    }
}
