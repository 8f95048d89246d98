/*
 * Declares the contracts the billing manager works through: the dependency bundle, the platform
 * and SayPay stores, payment analytics, and the purchase, result and error values passed between
 * them. A result carries either a value or a BillingError in one field, and the BillingErrorType
 * decides how a failure is handled and which dialog it shows. Remote runtime flags reach billing
 * through remoteConfig.
 */
package pellevan.saykit.ads

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The public face of the billing facade. */
interface BillingApi

/** What [BillingManager] works through. */
interface BillingContext {
    val logger: Logger
    val billingScope: CoroutineScope
    val coroutineContexts: CoroutineContexts
    val platformBilling: PlatformBilling
    val sayPayBilling: SayPayBilling
    val paymentsAnalytics: PaymentsAnalytics
    val paymentDialogs: PaymentDialogs
    val remoteConfig: SdkStateImpl
}

/**
 * remoteConfig defaults to the process-wide PlatformImpl.state, so a separate SdkStateImpl keeps
 * flag changes local; the default scope's SupervisorJob keeps one failed coroutine from cancelling
 * the others.
 */
class BillingDependencies(
    override val logger: Logger,
    override val platformBilling: PlatformBilling,
    override val sayPayBilling: SayPayBilling,
    override val paymentsAnalytics: PaymentsAnalytics,
    override val paymentDialogs: PaymentDialogs,
    override val remoteConfig: SdkStateImpl = PlatformImpl.state,
    override val coroutineContexts: CoroutineContexts = CoroutineContexts(Dispatchers.Default, Dispatchers.IO),
    override val billingScope: CoroutineScope = CoroutineScope(SupervisorJob()),
) : BillingContext

class CoroutineContexts(val launchDispatcher: CoroutineContext, val workContext: CoroutineContext)

/** The platform store: Google Play or the like. */
interface PlatformBilling {
    suspend fun getConfirmedProducts(): PurchasesResult
    suspend fun getNonConfirmedProducts(): PurchasesResult
    suspend fun handleEvent(event: BillingEvent)
    suspend fun fetchProducts(products: List<ProductRequest>): BillingResult
    suspend fun confirmPurchase(info: PurchaseInfo): BillingResult
    suspend fun consumeProduct(confirmed: ConfirmedPurchase, purchase: PurchaseData)
    suspend fun fetchAccountId(create: Boolean): Result<String>
    suspend fun purchase(request: ProductRequest, options: PurchaseOptions, params: PurchaseParams): BillingResult
}

/** SayPay payments. */
fun interface SayPayBilling {
    suspend fun purchase(product: ProductDetails, accountId: String, explicit: Boolean, params: PurchaseParams): BillingResult
}

/** Sends the payment events to the SDK's analytics. */
class PaymentsAnalytics(private val analytics: Analytics) {
    /**
     * text2 joins action and reason, e.g. purchase: SayPay is disabled.
     */
    fun trackPurchaseFailure(error: BillingError, reason: String, action: String) =
        analytics.track("sk_purchase_failure", text1 = error.type.name, text2 = "$action: $reason")

    fun trackFailPopupShown(productId: String) = analytics.track("sk_saypay_fail_popup", text1 = productId)

    /**
     * Records the popup answer by its name, Positive or Negative.
     */
    fun trackFailPopupResult(result: DialogResult, productId: String) =
        analytics.track("sk_saypay_fail_popup_result", text1 = productId, text2 = result.name)
}

/**
 * Only true counts; null, meaning unset in the runtime config, reads as off.
 */
fun isEnabled(flag: Boolean?) = flag == true

fun logMessage(logger: Logger, tag: String, method: String, message: String?) = logger.log(tag, method, message)

fun logWarning(logger: Logger, tag: String, method: String, message: String) = logger.warn(tag, method, message)

data class PurchasesResult(val value: List<CompletedPurchase>?, val error: BillingError?)

/** A value that is a [BillingError] is the error. */
data class BillingResult(val value: Any?) {
    // Null for any value that is not a BillingError, including a null value.
    val error get() = value as? BillingError
}

data class BillingError(val type: BillingErrorType, val message: String?) {
    /**
     * A bare message gives an Unknown error, e.g. Failed to find product.
     */
    constructor(message: String) : this(BillingErrorType.Unknown, message)
}

enum class BillingErrorType {
    Unknown, ServiceDisabled, Canceled, Interrupted, Pending, Deferred, VerificationFailed, InvalidSignature,
    ProductNotSupported, SayPayUnavailable, ProductNotFound, NetworkError, ServiceUnavailable, PaymentDeclined,
    AlreadyOwned, NotOwned, DeveloperError, Timeout, InvalidAccount, LimitReached, Redirect,
}

enum class PaymentMethod { Platform, SayPay }

enum class DialogResult { Positive, Negative }

data class ProductRequest(val productId: String, val placement: String?)

/**
 * A null paymentMethod lets the manager choose, SayPay first when it is enabled and the store
 * otherwise; SayPay asks for SayPay alone.
 */
data class PurchaseOptions(val paymentMethod: PaymentMethod? = null)

/** Handed through to the store that makes the purchase. */
class PurchaseParams

data class ProductDetails(val id: String)

/** paymentMethod is null when no store was asked. */
data class PurchaseAttempt(val result: BillingResult, val paymentMethod: PaymentMethod?) {
    constructor(error: BillingError) : this(BillingResult(error), null)
}

data class PurchaseInfo(
    val productId: String,
    val placement: String?,
    val purchaseVectorId: String?,
    val orderId: String?,
    val paymentMethod: PaymentMethod,
    val token: String,
    val originalJson: String,
    val signature: String,
    val currency: String,
    val quantity: Int,
)

typealias PurchaseData = PurchaseInfo

data class CompletedPurchase(val product: PurchasedProduct, val record: PurchaseRecord)

data class PurchasedProduct(val id: String, val receipt: Receipt)

data class Receipt(val purchaseVectorId: String?, val orderId: String?)

data class PurchaseRecord(
    val store: Store,
    val token: String,
    val originalJson: String,
    val signature: String,
    val currency: String,
    val quantity: Int,
)

enum class Store { Platform, SayPay, OtherPlatform }

data class ConfirmedPurchase(val productId: String, val token: String)

/** A purchase that the store reports outside a purchase call. */
data class BillingEvent(val purchase: CompletedPurchase)
