/*
 * Defines the ad event model: banner and in-play events, both sealed under the AdEvent marker so a
 * when over them can be exhaustive, plus the unit, key, format and error values they carry.
 */
package pellevan.saykit.ads

import kotlin.time.Duration

/** An event of the ad flow: what [TypeFilteringCollector] lets through. */
interface AdEvent

data class AdUnit(val adUnitId: String)

data class AdKey(val adUnit: AdUnit, val placement: String) {
    companion object {
        /**
         * Joins id and placement with a colon, e.g. unit-1 at level-end gives unit-1:level-end,
         * the text the in-play analytics events carry.
         */
        fun format(key: AdKey) = "${key.adUnit.adUnitId}:${key.placement}"
    }
}

/**
 * key is the short name written into analytics text, such as mrec for MediumRectangle.
 */
enum class BannerFormat(val key: String) { Banner("banner"), Leaderboard("leaderboard"), MediumRectangle("mrec"), Adaptive("adaptive") }

/**
 * The tests expect no event at all for an error with reported set, in both the banner and the
 * in-play flow; toLogString gives e.g. error: timeout.
 */
data class AdError(val message: String, val reported: Boolean = false) {
    fun toLogString() = "error: $message"
}

sealed interface BannerEvent : AdEvent

data class BannerLoadedEvent(
    val ad: AdUnit,
    val format: BannerFormat,
    val network: String,
    val networkPlacement: String,
    val creativeId: String?,
    val revenue: Double,
    val placement: String?,
    val loadTime: Duration,
) : BannerEvent

data class BannerCompareEvent(val delta: Long, val previous: AdUnit?, val next: AdUnit?) : BannerEvent

data class BannerRequestEvent(val adUnitId: String) : BannerEvent

data class BannerResultEvent(val adUnitId: String) : BannerEvent

data class BannerClickEvent(
    val ad: AdUnit,
    val format: BannerFormat,
    val network: String,
    val networkPlacement: String,
    val creativeId: String?,
    val revenue: Double,
    val placement: String?,
) : BannerEvent

data class BannerFetchEvent(val adUnitId: String, val adUnitKey: String, val dataType: String, val period: Long, val dynamic: Boolean) : BannerEvent

data class BannerErrorEvent(
    val error: AdError,
    val adUnitId: String,
    val adUnitKey: String,
    val dataType: String,
    val period: Long,
    val dynamic: Boolean,
    val duration: Duration,
) : BannerEvent

data class BannerFailedEvent(
    val error: AdError,
    val ad: AdUnit,
    val format: BannerFormat,
    val network: String,
    val networkPlacement: String,
    val creativeId: String?,
    val revenue: Double,
    val placement: String?,
) : BannerEvent

/**
 * Carries no data; handling it asks the banner host for a reload.
 */
data object BannerFlowSignal : BannerEvent

sealed interface InPlayAdEvent : AdEvent

data object InPlayFetchEvent : InPlayAdEvent

/**
 * The tests expect loadTime tracked in whole seconds on the loaded event and in milliseconds on
 * the load report.
 */
data class InPlayLoadedEvent(val adKey: AdKey, val loadTime: Duration) : InPlayAdEvent

data class InPlayErrorEvent(val error: AdError) : InPlayAdEvent

data class InPlayImpressionEvent(val adKey: AdKey, val duration: Duration) : InPlayAdEvent

data class InPlayFailedEvent(val adUnitId: String) : InPlayAdEvent

data class InPlayClickEvent(val adKey: AdKey) : InPlayAdEvent
