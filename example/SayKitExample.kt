/*
 * Runs the SDK once under Robolectric in the order an app would. It builds the component and a
 * billing manager on a live activity, then buys a product while its dialogs are answered on the
 * main looper. It then feeds banner and in-play events to their handlers, turns the context menu
 * on from the runtime config, and ends with the ad loader and the event filter.
 */
package pellevan.saykit.ads

import android.app.Activity
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * One short run of saykit in its Android host, Robolectric: the app's part, creating each piece as a
 * caller would and printing what each job gives back. The billing hosts are the stand-ins of stubs/.
 * Run it with `mvn -B test -Dtest=SayKitExample`.
 */
@RunWith(RobolectricTestRunner::class)
class SayKitExample {
    @Test
    fun run() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = AppComponent()
        val billing = BillingManager(
            BillingDependencies(app.logger(), StandInPlatformStore("coins", "gems"), StandInSayPay(), PaymentsAnalytics(app.analytics()), PaymentDialogs(activity)),
        )
        billing.sayPayEnabled = true
        // Must come before any billing call: while not ready, fetches, lists and purchases all
        // return a ServiceDisabled error.
        billing.syncState(connected = true, ready = true)
        val coins = ProductRequest("coins", "shop")
        println("products fetched: " + billing.fetchProducts(listOf(coins, ProductRequest("gems", "shop"))).value)
        // The purchase suspends on its dialogs, so it runs off the main thread while each dialog
        // is clicked positive.
        val (attempt, dialogs) = answeringDialogs { billing.purchase(coins, PurchaseOptions(), PurchaseParams()) }
        println("purchase: $attempt, dialogs answered: $dialogs")
        println("confirmed: ${billing.getConfirmedProducts()}, non-confirmed: ${billing.getNonConfirmedProducts()}")

        val banners = BannerHost(app)
        banners.handler.handle(BannerLoadedEvent(AdUnit("banner-1"), BannerFormat.Banner, "network", "network-1", "creative-1", 0.02, "home", 1.2.seconds))
        (app.analytics() as AnalyticsImpl).levels["banner_error"] = LogLevel.Debug
        // This event reaches the analytics queue only because banner_error was lowered to Debug
        // just above; at the default Info level it is dropped.
        banners.handler.handle(BannerErrorEvent(AdError("no fill"), "banner-1", "home-banner", "json", 30, false, 3.seconds))
        InPlayAdDelegate(app).onAdEvent(InPlayLoadedEvent(AdKey(AdUnit("inplay-1"), "level-end"), 800.milliseconds))
        PlatformImpl.state.runtime.context_menu_enabled = true
        app.contextMenu.refreshContextMenu()
        // Waits for the jobs launched in the component's scope, so work started by the refresh has
        // finished before the flag is read.
        app.scope().coroutineContext.job.children.forEach { it.join() }
        println("context menu enabled: ${app.contextMenu.contextMenuEnabled.value}")
        println("analytics events:")
        (app.analytics() as AnalyticsImpl).events.forEach { println("  $it") }

        // Two listed ads with firstOnly give a one-item list with reason First.
        println("ads selected: " + AdLoader("""[{"id":"house-1"},{"id":"house-2"}]""").load(firstOnly = true, useFallback = false, fallback = null))
        val passed = mutableListOf<AdEvent>()
        val filter: FilteringSource = TypeFilteringCollector { passed += it }
        listOf(BannerFlowSignal, "not an ad event", InPlayFetchEvent).forEach { filter.emit(it) }
        println("events filtered: $passed")
    }
}
