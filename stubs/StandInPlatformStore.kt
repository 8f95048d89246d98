// Stand-in for the platform store (Google Play or the like), a billing host that cannot be had here.
// Compiled for tests and the example only. It answers every purchase unpaid unless a test's own call set `paid`.
package pellevan.saykit.ads

/** Keeps a catalogue of [productIds] and the purchases it made: non-confirmed until confirmed, gone once consumed. */
class StandInPlatformStore(vararg productIds: String) : PlatformBilling {
    private val catalogue = productIds.map { ProductDetails(it) }
    private val purchases = mutableListOf<CompletedPurchase>()
    private val confirmed = mutableSetOf<String>()
    var paid = false
    private var made = 0

    override suspend fun getConfirmedProducts() = PurchasesResult(purchases.filter { it.record.token in confirmed }, null)

    override suspend fun getNonConfirmedProducts() = PurchasesResult(purchases.filter { it.record.token !in confirmed }, null)

    override suspend fun handleEvent(event: BillingEvent) {
        purchases += event.purchase
    }

    override suspend fun fetchProducts(products: List<ProductRequest>) =
        BillingResult(catalogue.filter { details -> products.any { it.productId == details.id } })

    override suspend fun confirmPurchase(info: PurchaseInfo): BillingResult {
        confirmed += info.token
        return BillingResult(ConfirmedPurchase(info.productId, info.token))
    }

    override suspend fun consumeProduct(confirmed: ConfirmedPurchase, purchase: PurchaseData) {
        purchases.removeAll { it.record.token == confirmed.token }
        this.confirmed -= confirmed.token
    }

    override suspend fun fetchAccountId(create: Boolean) = Result.success("account-1")

    override suspend fun purchase(request: ProductRequest, options: PurchaseOptions, params: PurchaseParams): BillingResult {
        if (catalogue.none { it.id == request.productId }) return BillingResult(BillingError(BillingErrorType.ProductNotFound, request.productId))
        // A listed product is declined as unpaid unless paid was set, where a real store would ask
        // the user to pay.
        if (!paid) return BillingResult(BillingError(BillingErrorType.PaymentDeclined, "unpaid"))
        return BillingResult(completedPurchase(request.productId, Store.Platform, made++).also { purchases += it })
    }
}

/** A purchase as a billing host completes it; [n] tells one from another. */
fun completedPurchase(productId: String, store: Store, n: Int) = CompletedPurchase(
    PurchasedProduct(productId, Receipt("vector-$n", "order-$n")),
    PurchaseRecord(store, "${store.name}-token-$n", """{"productId":"$productId"}""", "signature-$n", "USD", 1),
)
