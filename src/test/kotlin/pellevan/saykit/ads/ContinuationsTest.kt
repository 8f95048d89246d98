/*
 * Tests, by assertion only, four things in the ad code. The first is a collector that passes on
 * only AdEvent values. The second is how AdLoader picks ads from a JSON string and two flags. The
 * third is the continuation classes that call back into their functions when resumed. The last is
 * MutexOwner, which locks per AdKey. JUnit makes a fresh instance for each test, so seen and
 * filter start empty every time. The continuation test resumes each continuation directly on the
 * calling thread, with no coroutine around it.
 */
package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ContinuationsTest {
    /**
     * Collects every value the filter lets through, in order.
     */
    private val seen = mutableListOf<AdEvent>()
    private val filter = TypeFilteringCollector { seen += it }

    /** A completion that keeps what it is resumed with in its result, then resumes the filter's emit. */
    private fun completion() = EmitContinuation(filter, Continuation(EmptyCoroutineContext) {})

    @Test
    fun `the filter passes AdEvents and drops anything else`() = runBlocking {
        // Only the two AdEvent objects may reach seen, in their order; the string and null must be
        // dropped without throwing.
        listOf(InPlayFetchEvent, "text", null, BannerFlowSignal).forEach { filter.emit(it) }
        assertEquals(listOf(InPlayFetchEvent, BannerFlowSignal), seen)
    }

    @Test
    fun `the listed ads are selected, or the first alone`() = runBlocking {
        val loader = AdLoader("""[{"id":"a"},{"id":"b"}]""")
        // A two-item list with flags false, true gives both items as All, while true, false gives
        // only "a" as First.
        assertEquals(AdSelectionResult(listOf(AdItem("a"), AdItem("b")), SelectionReason.All), loader.load(false, true, "house"))
        assertEquals(AdSelectionResult(listOf(AdItem("a")), SelectionReason.First), loader.load(true, false, null))
    }

    @Test
    fun `an empty or invalid list selects the fallback, or nothing`() = runBlocking {
        assertEquals(AdSelectionResult(emptyList(), SelectionReason.Empty), AdLoader("[]").load(false, false, null))
        assertEquals(AdSelectionResult(emptyList(), SelectionReason.Empty), AdLoader(null).load(false, false, null))
        assertEquals(AdSelectionResult(emptyList(), SelectionReason.Invalid), AdLoader("""{"id":"a"}""").load(false, false, null))
        // The fallback comes back as the list's only element. An object where an array belongs
        // counts as Invalid, while null or an empty array counts as Empty.
        assertEquals(AdSelectionResult(listOf("house"), SelectionReason.Fallback), AdLoader("[").load(true, true, "house"))
    }

    @Test
    fun `each continuation resumed with a completion re-enters its function`() {
        val loaded = completion()
        // Resumed with null, the continuation runs load and hands the selection on to its
        // completion's result.
        AdLoaderContinuation(AdLoader("""[{"id":"a"}]"""), loaded).resumeWith(Result.success(null))
        assertEquals(AdSelectionResult(listOf(AdItem("a")), SelectionReason.All), loaded.result.getOrThrow())
        val locked = completion()
        // The lock's result is the Mutex itself, still held.
        MutexLockContinuation(MutexOwner(), locked).resumeWith(Result.success(null))
        assertTrue((locked.result.getOrThrow() as Mutex).isLocked)
        val processor = TaskProcessor()
        var ran = 0
        processor.tasks += { ran++ }
        processor.tasks += { ran++ }
        // One resumption must run both queued tasks.
        TaskProcessorContinuation(processor, completion()).resumeWith(Result.success(null))
        assertEquals(2, ran)
        // The completion starts out holding "state"; resuming the state continuation must reset it
        // to a success of null.
        val state = completion().apply { result = Result.success("state") }
        SuspendedStateContinuation(state).resumeWith(Result.success("state"))
        assertEquals(Result.success(null), state.result)
        // Each completion passes what it receives to the filter's emit, but none of those values
        // is an AdEvent, so seen stays empty.
        assertEquals(emptyList<AdEvent>(), seen)
    }

    @Test
    fun `two lockers of one ad key wait for each other, other keys do not`() = runBlocking {
        val owner = MutexOwner()
        // The home lock of unit-1 is held until first.unlock below.
        val first = owner.lock(AdKey(AdUnit("unit-1"), "home"))
        // Same unit and placement, so this coroutine must wait for first.
        val second = launch { owner.lock(AdKey(AdUnit("unit-1"), "home")).unlock() }
        // A different placement must get its own lock; a shared one would hang runBlocking here,
        // since first is never released before this line.
        owner.lock(AdKey(AdUnit("unit-1"), "shop")).unlock()
        // Lets the launched coroutine run up to its wait before the check.
        yield()
        assertFalse(second.isCompleted)
        first.unlock()
        second.join()
    }
}
