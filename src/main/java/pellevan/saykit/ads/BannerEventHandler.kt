/*
 * Routes each banner event to analytics, the load reporter or the BannerHost. Loaded events are
 * tracked and, when reporting is enabled, also sent to the load reporter on its own scope. Request
 * and result events are handed to the host, and flow signals push a reload request into
 * host.reloadRequests. Fetch, error and failed events go through level-checked publishing, and
 * error events whose error is already marked reported produce nothing.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.launch

class BannerEventHandler(
    val host: BannerHost,
) {

    /**
     * One block per event type. Banner debug events are published only when the Debug level
     * is enabled for their name.
     */
    suspend fun handle(event: BannerEvent) {
        when (event) {
            is BannerLoadedEvent -> {
                // The ad description is built once and reused for both the analytics event and the
                // load report.
                val adKey = BannerHost.describeAd(event.ad, event.format, event.network, event.networkPlacement, event.creativeId, event.revenue, event.placement, null)
                // Load time is truncated to whole seconds, so a load of 2.9 s is tracked as 2.
                host.deps.analytics().track("banner_loaded", value1 = event.loadTime.inWholeSeconds, text1 = adKey, text2 = event.format.key)
                // These values are copied into locals so the launched coroutine captures them
                // rather than the whole event.
                val adUnitId = event.ad.adUnitId
                val loadTime = event.loadTime
                // The cast to AdLoadReporterImpl exposes config and deps, and throws
                // ClassCastException for any other reporter implementation.
                val reporter = host.deps.loadReporter() as AdLoadReporterImpl
                if (reporter.config.enabled) {
                    // Maps the format to its report type.
                    val type = when (event.format) {
                        // Because this when is used as an expression, it must cover every
                        // BannerFormat, so a new format will not compile until it is mapped here.
                        BannerFormat.Banner, BannerFormat.Leaderboard -> 0
                        BannerFormat.MediumRectangle, BannerFormat.Adaptive -> 1
                    }
                    // Sending runs on the reporter's own scope, so handle returns without waiting
                    // for the report to finish.
                    reporter.deps.scope().launch {
                        reporter.sendLoadEvent(adUnitId, loadTime, type, adKey)
                    }
                }
            }
            is BannerCompareEvent ->
                host.deps.analytics().track("banner_compare", value1 = event.delta, text1 = host.formatBanner(event.previous), text2 = host.formatBanner(event.next))
            is BannerRequestEvent -> {
                host.handleRequest(event)
            }
            is BannerResultEvent -> {
                host.handleResult(event)
            }
            is BannerClickEvent ->
                host.deps.analytics().track(
                    "banner_click",
                    text1 = BannerHost.describeAd(event.ad, event.format, event.network, event.networkPlacement, event.creativeId, event.revenue, event.placement, null),
                    text2 = event.format.key,
                )
            is BannerFetchEvent -> {
                // isEnabled and publish are reached only through the AnalyticsImpl cast, which
                // fails for any other analytics implementation.
                val analytics = host.deps.analytics() as AnalyticsImpl
                // Checking the level first means the request description is built only when it
                // will actually be published.
                if (analytics.isEnabled("banner_fetch", LogLevel.Debug)) {
                    analytics.publish("banner_fetch", text1 = BannerHost.describeRequest(event.adUnitId, event.adUnitKey, event.dataType, event.period, event.dynamic))
                }
            }
            is BannerErrorEvent ->
                if (!event.error.reported) {
                    val analytics = host.deps.analytics() as AnalyticsImpl
                    if (analytics.isEnabled("banner_error", LogLevel.Debug)) {
                        val request = BannerHost.describeRequest(event.adUnitId, event.adUnitKey, event.dataType, event.period, event.dynamic)
                        // Duration is sent in whole seconds, so 1.5 s becomes 1.
                        analytics.publish("banner_error", value = event.duration.inWholeSeconds, text1 = request, text2 = event.error.toLogString())
                    }
                }
            is BannerFailedEvent -> {
                val analytics = host.deps.analytics() as AnalyticsImpl
                if (analytics.isEnabled("banner_failed", LogLevel.Debug)) {
                    analytics.publish(
                        "banner_failed",
                        text1 = event.error.toLogString(),
                        text2 = BannerHost.describeAd(event.ad, event.format, event.network, event.networkPlacement, event.creativeId, event.revenue, event.placement, null),
                    )
                }
            }
            is BannerFlowSignal ->
                host.reloadRequests.emit(Unit)
        }
    }
}
