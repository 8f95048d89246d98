// Stand-in for the SayPay payment service, a billing host that cannot be had here.
// Compiled for tests and the example only. It answers every purchase unpaid unless a test's own call set `paid`.
package pellevan.saykit.ads

class StandInSayPay : SayPayBilling {
    var paid = false
    private var made = 0

    /**
     * Never charges: it declines until paid is set and ignores accountId, explicit and params,
     * where a real payment service takes payment.
     */
    override suspend fun purchase(product: ProductDetails, accountId: String, explicit: Boolean, params: PurchaseParams) =
        if (!paid) BillingResult(BillingError(BillingErrorType.PaymentDeclined, "unpaid"))
        else BillingResult(completedPurchase(product.id, Store.SayPay, made++))
}
