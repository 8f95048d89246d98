/*
 * Selects ads from a JSON list and provides small coroutine helpers: a per-key mutex table, a
 * sequential task queue and a yield point.
 */
package pellevan.saykit.ads

import com.google.gson.Gson
import com.google.gson.JsonParseException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield

data class AdItem(val id: String)

/** Why [AdLoader.load] selected the ads it returns. */
enum class SelectionReason { All, First, Fallback, Empty, Invalid }

/** Loads the ad list given as [json]. */
class AdLoader(private val json: String?) {

    /**
     * Selects the listed ads, or the first alone with [firstOnly]. An empty or invalid list selects
     * [fallback] with [useFallback], and nothing without it.
     */
    suspend fun load(firstOnly: Boolean, useFallback: Boolean, fallback: Any?): AdSelectionResult {
        // A parse failure becomes null, which load treats as an invalid list rather than an empty
        // one.
        val ads = try {
            Gson().fromJson(json.orEmpty(), AdListTypeToken()) ?: emptyList()
        } catch (e: JsonParseException) {
            null
        }
        return when {
            // Checked first, so with useFallback both an empty and an invalid list give a one-item
            // list holding fallback, even when fallback is null.
            ads.isNullOrEmpty() && useFallback -> AdSelectionResult(listOf(fallback), SelectionReason.Fallback)
            ads == null -> AdSelectionResult(emptyList(), SelectionReason.Invalid)
            ads.isEmpty() -> AdSelectionResult(ads, SelectionReason.Empty)
            firstOnly -> AdSelectionResult(ads.take(1), SelectionReason.First)
            else -> AdSelectionResult(ads, SelectionReason.All)
        }
    }
}

/** The filter that EmitContinuation resumes. */
typealias FilteringSource = TypeFilteringCollector

/** Keeps one [Mutex] for each ad key. */
class MutexOwner {
    /**
     * The map is guarded only while a mutex is found or created; lock runs after the synchronized
     * block, so the coroutine never suspends holding the monitor. A null key shares one mutex.
     */
    private val mutexes = HashMap<AdKey?, Mutex>()

    /** Locks the mutex kept for [key] and returns it, for the caller to unlock. */
    suspend fun lock(key: AdKey?): Mutex = synchronized(mutexes) { mutexes.getOrPut(key) { Mutex() } }.also { it.lock() }
}

class TaskProcessor {
    val tasks = ArrayDeque<suspend () -> Unit>()

    /** Runs the queued tasks in order, each taken off the queue first. */
    suspend fun process() {
        // Taking a task off before running it means a task queued during the run also runs, and
        // one that throws is not run again.
        while (tasks.isNotEmpty()) tasks.removeFirst()()
    }
}

/** Lets the state suspended in [state] go on after the coroutines waiting to run, then returns it. */
suspend fun resumeSuspendedState(state: Any?): Any? {
    yield()
    return state
}
