/*
 * Checks the banner handler, in-play delegate and context menu against the analytics queue: each
 * test feeds events and compares the recorded AnalyticsEvents field by field. The component runs
 * on Dispatchers.Unconfined, so work it launches finishes before the assertions read its results.
 */
package pellevan.saykit.ads

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdEventsTest {
    /**
     * Unconfined runs launched coroutines at once on the calling thread, so no join is needed
     * before reading state.
     */
    private val app = AppComponent(CoroutineScope(Dispatchers.Unconfined))
    private val analytics = app.analytics() as AnalyticsImpl
    private val host = BannerHost(app)
    private val ad = AdUnit("unit-1")
    /**
     * The text describeAd builds for ad; the trailing null is the absent extra.
     */
    private val adText = "unit-1|banner|net|net-placement|creative|0.5|home|null"
    private val key = AdKey(ad, "level-end")

    private fun loaded(format: BannerFormat) = BannerLoadedEvent(ad, format, "net", "net-placement", "creative", 0.5, "home", 1900.milliseconds)

    private fun names() = analytics.events.map { it.name }

    @Test
    fun `a loaded banner is tracked and reported with the type its format gives`() = runBlocking {
        // Feeds all four formats in entry order: Banner, Leaderboard, MediumRectangle, Adaptive.
        BannerFormat.entries.forEach { host.handler.handle(loaded(it)) }
        // The 1900 ms load time appears as whole seconds, 1.
        assertEquals(AnalyticsEvent("banner_loaded", 1, null, adText, "banner"), analytics.events.first())
        assertEquals(AnalyticsEvent("sk_ad_load", 1900, 0, "unit-1", adText), analytics.events.elementAt(1))
        // Report types follow the formats: 0 for Banner and Leaderboard, 1 for MediumRectangle and
        // Adaptive.
        assertEquals(listOf(0L, 0, 1, 1), analytics.events.filter { it.name == "sk_ad_load" }.map { it.value2 })
    }

    @Test
    fun `no load report while the reporter is disabled`() = runBlocking {
        (app.loadReporter() as AdLoadReporterImpl).config.enabled = false
        host.handler.handle(loaded(BannerFormat.Banner))
        InPlayAdDelegate(app).onAdEvent(InPlayLoadedEvent(key, 1.seconds))
        // The in-play load is tracked but, like the banner one, sends no sk_ad_load while
        // reporting is off.
        assertEquals(listOf("banner_loaded", "sk_inplay_loaded"), names())
    }

    @Test
    fun `compare, request, result and click are tracked, and the flow signal asks for a reload`() = runBlocking {
        // UNDISPATCHED subscribes to the shared flow before the signal below is handled; a later
        // start would miss the unreplayed emission and hang on await.
        val reload = async(start = CoroutineStart.UNDISPATCHED) { host.reloadRequests.first() }
        host.handler.handle(BannerCompareEvent(3, null, ad))
        host.handler.handle(BannerRequestEvent("unit-1"))
        host.handler.handle(BannerResultEvent("unit-2"))
        host.handler.handle(BannerClickEvent(ad, BannerFormat.Banner, "net", "net-placement", "creative", 0.5, "home"))
        host.handler.handle(BannerFlowSignal)
        reload.await()
        // formatBanner turns the null previous unit into none, and delta 3 lands in value1.
        assertEquals(
            listOf(
                AnalyticsEvent("banner_compare", 3, null, "none", "unit-1"),
                AnalyticsEvent("banner_request", null, null, "unit-1", null),
                AnalyticsEvent("banner_result", null, null, "unit-2", null),
                AnalyticsEvent("banner_click", null, null, adText, "banner"),
            ),
            analytics.events.toList(),
        )
    }

    @Test
    fun `fetch, error and failed are published only at Debug, and a reported error is skipped`() = runBlocking {
        val error = AdError("timeout")
        val events = listOf(
            BannerFetchEvent("unit-1", "key", "json", 30, true),
            BannerErrorEvent(error, "unit-1", "key", "json", 30, true, 2.seconds),
            BannerErrorEvent(AdError("no fill", reported = true), "unit-1", "key", "json", 30, true, 2.seconds),
            BannerFailedEvent(error, ad, BannerFormat.Banner, "net", "net-placement", "creative", 0.5, "home"),
        )
        events.forEach { host.handler.handle(it) }
        // At the default Info level none of the four is recorded.
        assertEquals(emptyList<String>(), names())
        listOf("banner_fetch", "banner_error", "banner_failed").forEach { analytics.levels[it] = LogLevel.Debug }
        // With Debug set, the reported error is still skipped, so three events are expected.
        events.forEach { host.handler.handle(it) }
        assertEquals(
            listOf(
                AnalyticsEvent("banner_fetch", null, null, "unit-1|key|json|30|true", null),
                AnalyticsEvent("banner_error", 2, null, "unit-1|key|json|30|true", "error: timeout"),
                AnalyticsEvent("banner_failed", null, null, "error: timeout", adText),
            ),
            analytics.events.toList(),
        )
    }

    @Test
    fun `in-play events are tracked, loads reported as type 2 and reported errors skipped`() {
        val delegate = InPlayAdDelegate(app)
        listOf(
            InPlayFetchEvent, InPlayLoadedEvent(key, 2500.milliseconds), InPlayErrorEvent(AdError("x")), InPlayErrorEvent(AdError("y", true)),
            InPlayImpressionEvent(key, 12.seconds), InPlayFailedEvent("unit-1"), InPlayClickEvent(key),
        ).forEach(delegate::onAdEvent)
        // 2500 ms gives 2 whole seconds on the loaded event and 2500 ms with type 2 on the load
        // report; the impression's 12 seconds goes into value2.
        assertEquals(
            listOf(
                AnalyticsEvent("sk_inplay_fetch", null, null, null, null),
                AnalyticsEvent("sk_inplay_loaded", 2, null, "unit-1:level-end", null),
                AnalyticsEvent("sk_ad_load", 2500, 2, "unit-1", "unit-1:level-end"),
                AnalyticsEvent("sk_inplay_error", null, null, "error: x", null),
                AnalyticsEvent("sk_inplay_imp", null, 12, "unit-1:level-end", null),
                AnalyticsEvent("sk_inplay_failed", null, null, "unit-1", null),
                AnalyticsEvent("sk_inplay_click", null, null, "unit-1:level-end", null),
            ),
            analytics.events.toList(),
        )
    }

    @Test
    fun `refreshContextMenu applies the runtime flag to the component's controller`() = runBlocking {
        // PlatformImpl.state is a process-wide object, so this flag stays set for anything later
        // in the same process until it is reset.
        PlatformImpl.state.runtime.context_menu_enabled = true
        app.contextMenu.refreshContextMenu()
        assertTrue(app.contextMenu.contextMenuEnabled.value)
        PlatformImpl.state.runtime.context_menu_enabled = null
        app.contextMenu.refreshContextMenu()
        assertFalse(app.contextMenu.contextMenuEnabled.value)
    }
}
