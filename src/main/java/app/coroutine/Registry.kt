package app.coroutine

import java.util.concurrent.ConcurrentHashMap

/**
 * Names of the running coroutines, safe across threads. Each change hands a snapshot (name to
 * start time in ms) to the summary builder.
 */
class Registry(private val initialCapacity: Int, private val summary: (Map<String, *>) -> Any?) {
    private val running = ConcurrentHashMap<String, Long>(initialCapacity)

    fun register(name: String) {
        running[name] = System.currentTimeMillis()
        summary(HashMap(running))
    }

    fun contains(name: String): Boolean = running.containsKey(name)

    fun remove(name: String) {
        running.remove(name)
        summary(HashMap(running))
    }
}
