/*
 * Turns in-play ad events into analytics records, taking its logger, analytics and load reporter
 * from the AppComponent through AdDeps delegation. Every event is logged first and then tracked
 * under a single event name. Loaded events are also sent to the load reporter on its own scope
 * when reporting is enabled.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.launch

/**
 * Forwards [AdDeps] to the [AppComponent] and reports in-play ad events.
 */
class InPlayAdDelegate(app: AppComponent) : InPlayDeps, AdDeps by app {

    fun onAdEvent(event: InPlayAdEvent) {
        logger().log("AdManagerInPlay", "onAdEvent", "event=$event")
        when (event) {
            is InPlayFetchEvent -> {
                analytics().track("sk_inplay_fetch")
            }
            is InPlayLoadedEvent -> {
                // The key is formatted once and reused for both the tracked event and the load
                // report.
                val adKey = AdKey.format(event.adKey)
                // Load time is truncated to whole seconds, so 1.8 s is tracked as 1.
                analytics().track("sk_inplay_loaded", value1 = event.loadTime.inWholeSeconds, text1 = adKey)
                val adUnitId = event.adKey.adUnit.adUnitId
                val loadTime = event.loadTime
                // This cast throws ClassCastException if the reporter is any implementation other
                // than AdLoadReporterImpl.
                val reporter = loadReporter() as AdLoadReporterImpl
                if (reporter.config.enabled) {
                    // The report is launched without waiting, so onAdEvent returns immediately.
                    reporter.deps.scope().launch {
                        reporter.sendLoadEvent(adUnitId, loadTime, 2, adKey)
                    }
                }
            }
            is InPlayErrorEvent -> {
                // Errors already marked reported are not tracked again here.
                if (!event.error.reported) analytics().track("sk_inplay_error", text1 = event.error.toLogString())
            }
            is InPlayImpressionEvent -> {
                // Impression duration is sent in value2 as whole seconds, whereas load time uses
                // value1.
                analytics().track("sk_inplay_imp", value2 = event.duration.inWholeSeconds, text1 = AdKey.format(event.adKey))
            }
            is InPlayFailedEvent -> {
                analytics().track("sk_inplay_failed", text1 = event.adUnitId)
            }
            is InPlayClickEvent -> {
                analytics().track("sk_inplay_click", text1 = AdKey.format(event.adKey))
            }
        }
    }
}
