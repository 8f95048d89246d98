/*
 * Hosts banner handling: the handler routes events back into this host's tracking methods, and the
 * companion builds the pipe-joined texts the analytics events carry.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableSharedFlow

/** The banner manager: owns [handler], which routes its events, and [reloadRequests]. */
class BannerHost(val deps: AdDeps) {
    val handler = BannerEventHandler(this)
    /**
     * No replay: a reload asked for while no collector is subscribed is lost.
     */
    val reloadRequests = MutableSharedFlow<Unit>()

    fun formatBanner(banner: AdUnit?) = banner?.adUnitId ?: "none"

    fun handleRequest(event: BannerRequestEvent) = deps.analytics().track("banner_request", text1 = event.adUnitId)

    fun handleResult(event: BannerResultEvent) = deps.analytics().track("banner_result", text1 = event.adUnitId)

    companion object {
        // Nulls print as null, e.g. unit-1|banner|net|net-placement|creative|0.5|home|null with no
        // extra; describeRequest gives e.g. unit-1|key|json|30|true.
        fun describeAd(
            ad: AdUnit,
            format: BannerFormat,
            network: String,
            networkPlacement: String,
            creativeId: String?,
            revenue: Double,
            placement: String?,
            extra: String?,
        ) = listOf(ad.adUnitId, format.key, network, networkPlacement, creativeId, revenue, placement, extra).joinToString("|")

        fun describeRequest(adUnitId: String, adUnitKey: String, dataType: String, period: Long, dynamic: Boolean) =
            listOf(adUnitId, adUnitKey, dataType, period, dynamic).joinToString("|")
    }
}
