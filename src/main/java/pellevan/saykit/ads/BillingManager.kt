/*
 * Wraps a platform billing backend and a SayPay backend behind one gate. syncState turns the
 * connected and ready flags into enabled, and the product, confirmation and purchase calls return
 * a ServiceDisabled error while it is false. Reads, event handling, confirmation and consumption
 * run under purchaseMutex on the work context, so they never interleave with one another. A
 * purchase goes through makePurchase, which picks SayPay or the store and may fall back to the
 * store, then through handlePurchaseResult, which may offer a store retry, maps success and shows
 * the matching dialog.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pellevan.saykit.R
import pellevan.shared.util.emptyString

internal class BillingManager(
    context: BillingDependencies,
) : BillingApi, BillingContext by context {

    /**
     * Written only by syncState. Each guarded method reads it once at entry, so a call already
     * past that check runs to completion even if the flag turns false meanwhile.
     */
    var enabled = false

    var connected = false
    var ready = false
    /**
     * Gates SayPay in makePurchase: when false, an explicit SayPay request fails with
     * ServiceDisabled and every other request goes straight to the platform store.
     */
    var sayPayEnabled = false

    var cleanup: () -> Unit = {}

    /**
     * kotlinx Mutex is not reentrant, so code holding it must not call another method here that
     * takes it, or it suspends forever.
     */
    val purchaseMutex = Mutex()

    val enabledState = MutableStateFlow(false)

    /**
     * Returns at once and runs the lookup on billingScope; the PurchasesResult is dropped, leaving
     * only the log line written inside getNonConfirmedProducts, and nothing at all when disabled.
     */
    fun checkNonConfirmedPurchases() {
        logMessage(logger, "BillingManager", "onNonConfirmedPurchasesFound", null)
        billingScope.launch(coroutineContexts.launchDispatcher) {
            getNonConfirmedProducts()
        }
    }

    suspend fun syncState(
        connected: Boolean,
        ready: Boolean,
    ) {
        // All three fields change in one block; for example connected = true and ready = false
        // gives enabled = false, and every guarded call then returns ServiceDisabled.
        withContext(coroutineContexts.workContext) {
            this@BillingManager.connected = connected
            this@BillingManager.ready = ready
            enabled = connected && ready
        }
    }

    suspend fun getConfirmedProducts(): PurchasesResult {
        // Checked before taking the lock, so a disabled manager answers without waiting on other
        // billing work.
        if (!enabled) return PurchasesResult(
            null,
            BillingError(
                BillingErrorType.ServiceDisabled,
                null,
            )
        )
        val method = "getConfirmedProducts"
        // The lock is held across both the fetch and the log, so handleBillingEvent,
        // confirmPurchase and consumeProduct wait until both finish.
        return purchaseMutex.withLock {
            val result = withContext(coroutineContexts.workContext) {
                platformBilling.getConfirmedProducts()
            }
            withContext(coroutineContexts.workContext) {
                logMessage(logger, "BillingManager", method, result.toString())
            }
            result
        }
    }

    suspend fun getNonConfirmedProducts(): PurchasesResult {
        if (!enabled) return PurchasesResult(
            null,
            BillingError(
                BillingErrorType.ServiceDisabled,
                null,
            )
        )
        val method = "getNonConfirmedProducts"
        return purchaseMutex.withLock {
            val result = withContext(coroutineContexts.workContext) {
                platformBilling.getNonConfirmedProducts()
            }
            withContext(coroutineContexts.workContext) {
                logMessage(logger, "BillingManager", method, result.toString())
            }
            result
        }
    }

    /**
     * No enabled check: the event reaches the platform backend even while disabled, but still
     * waits for the lock.
     */
    suspend fun handleBillingEvent(
        event: BillingEvent,
    ) {
        purchaseMutex.withLock {
            withContext(coroutineContexts.workContext) {
                platformBilling.handleEvent(event)
            }
        }
    }

    suspend fun fetchProducts(
        products: List<ProductRequest>
    ): BillingResult {
        if (!enabled) return BillingResult(
            BillingError(
                BillingErrorType.ServiceDisabled,
                null,
            )
        )
        val method = "fetchProducts"
        // Runs without purchaseMutex, so product lookups may overlap locked operations.
        val result = withContext(coroutineContexts.workContext) {
            platformBilling.fetchProducts(products)
        }
        withContext(coroutineContexts.workContext) {
            logMessage(logger, "BillingManager", method, result.toString())
        }
        return result
    }

    suspend fun confirmPurchase(
        purchase: PurchaseInfo,
    ): BillingResult {
        if (!enabled) return BillingResult(
            BillingError(
                BillingErrorType.ServiceDisabled,
                null,
            )
        )
        val method = "confirmPurchase"
        return purchaseMutex.withLock {
            withContext(coroutineContexts.workContext) {
                val result = platformBilling.confirmPurchase(purchase)
                logMessage(logger, "BillingManager", method, result.toString())
                result
            }
        }
    }

    /**
     * Like handleBillingEvent, there is no enabled check and no logging here.
     */
    suspend fun consumeProduct(
        confirmedPurchase: ConfirmedPurchase,
        purchase: PurchaseData,
    ) {
        purchaseMutex.withLock {
            withContext(coroutineContexts.workContext) {
                platformBilling.consumeProduct(confirmedPurchase, purchase)
            }
        }
    }

    suspend fun purchase(
        request: ProductRequest,
        options: PurchaseOptions,
        state: PurchaseParams,
    ): BillingResult {
        if (!enabled) return BillingResult(
            BillingError(
                BillingErrorType.ServiceDisabled,
                null,
            )
        )
        val method = "purchase"
        // Runs without purchaseMutex and calls the platform backend directly instead of the locked
        // wrappers above, which matters because the mutex is not reentrant. Dialogs from
        // handlePurchaseResult are also shown from this context.
        val result = withContext(coroutineContexts.workContext) {
            val purchaseResult = makePurchase(request, options, state)
            handlePurchaseResult(purchaseResult, request, options, state)
        }
        withContext(coroutineContexts.workContext) {
            logMessage(logger, "BillingManager", method, result.toString())
        }
        return result
    }

    /**
     * Returns the result together with the backend that produced it. A SayPay request with SayPay
     * disabled fails early; a Platform request goes straight to the store; with SayPay enabled,
     * any non-Platform request first resolves the product and tries SayPay. Example: a SayPay
     * request whose SayPay purchase returns Redirect keeps that Redirect, because the fallback
     * below skips SayPay requests.
     */
    suspend fun makePurchase(
        request: ProductRequest,
        options: PurchaseOptions,
        stateP: PurchaseParams,
    ): PurchaseAttempt {
        val method = "makePurchase"
        val action = "purchase"
        // This failure is reported to analytics, whereas a product lookup error below is returned
        // untracked.
        if (!sayPayEnabled && options.paymentMethod == PaymentMethod.SayPay) {
            val failure = BillingError(BillingErrorType.ServiceDisabled, null)
            logWarning(logger, "BillingManager", "makePurchase", "SayPay is disabled")
            paymentsAnalytics.trackPurchaseFailure(failure, "SayPay is disabled", "purchase")
            return PurchaseAttempt(failure)
        }
        var paymentMethod = PaymentMethod.Platform
        var result: BillingResult? = null
        if (sayPayEnabled && options.paymentMethod != paymentMethod) {
            // A failed account lookup yields emptyString instead of aborting the purchase.
            val accountId = platformBilling.fetchAccountId(true).getOrNull() ?: emptyString
            val productsResult = platformBilling.fetchProducts(listOf(request))
            val products = productsResult.value
            if (products is BillingError) {
                return PurchaseAttempt(products)
            }
            // Assumes a non-error value is a list of ProductDetails and takes the first entry
            // whose id equals the requested productId.
            @Suppress("UNCHECKED_CAST")
            val product = (products as Iterable<ProductDetails>).firstOrNull {
                it.id == request.productId
            }
            if (product == null) {
                val failure = BillingError("Failed to find product")
                logMessage(
                    logger,
                    "BillingManager",
                    method,
                    "Failed to find product " + request.productId
                )
                paymentsAnalytics.trackPurchaseFailure(failure, "fetchProducts", action)
                return PurchaseAttempt(failure)
            }
            // Set before the call so the third argument is true exactly when SayPay was explicitly
            // requested.
            paymentMethod = PaymentMethod.SayPay
            result = sayPayBilling.purchase(
                product,
                accountId,
                options.paymentMethod == paymentMethod,
                stateP,
            )
        }
        if (options.paymentMethod != PaymentMethod.SayPay) {
            // Fall back to the platform store when SayPay was skipped or could not handle the product
            val errorType = result?.error?.type
            if (result == null ||
                errorType == BillingErrorType.Redirect ||
                errorType == BillingErrorType.ProductNotSupported ||
                errorType == BillingErrorType.ServiceDisabled ||
                errorType == BillingErrorType.SayPayUnavailable
            ) {
                paymentMethod = PaymentMethod.Platform
                result = platformBilling.purchase(request, options, stateP)
            }
        }
        // result is non-null here: a SayPay request either returned early or got a SayPay result,
        // and every other request either keeps a non-fallback SayPay result or receives one from
        // the store.
        return PurchaseAttempt(result!!, paymentMethod)
    }

    /**
     * When a SayPay attempt failed and the saypay_fail_popup remote flag is on, the user may be
     * offered a retry through the store. Accepting reruns makePurchase with Platform and its
     * outcome replaces the original; any other answer marks the offer declined and suppresses
     * every later dialog.
     */
    suspend fun handlePurchaseResult(
        makeResult: PurchaseAttempt,
        request: ProductRequest,
        options: PurchaseOptions,
        stateP: PurchaseParams,
    ): BillingResult {
        var retryResult: PurchaseAttempt? = null
        var offerDeclined = false
        if (makeResult.result.value is BillingError &&
            makeResult.paymentMethod == PaymentMethod.SayPay &&
            isEnabled(remoteConfig.runtime.saypay_fail_popup)
        ) {
            val failure = makeResult.result.error
            if (failure != null) {
                // These error types never offer a retry through the platform store
                val type = failure.type
                if (type != BillingErrorType.Canceled && type != BillingErrorType.AlreadyOwned && type != BillingErrorType.Redirect) {
                    paymentsAnalytics.trackFailPopupShown(request.productId)
                    val dialogResult = paymentDialogs.showDialog(
                        R.string.sk_payments_purchase_failed_with_offer_title,
                        R.string.sk_payments_purchase_failed_with_offer_message_gp,
                        R.string.sk_payments_purchase_failed_with_offer_positive,
                        R.string.sk_payments_purchase_failed_with_offer_negative,
                    )
                    paymentsAnalytics.trackFailPopupResult(dialogResult, request.productId)
                    // Any result other than Positive counts as declining, and the SayPay error is
                    // returned with no further message.
                    if (dialogResult != DialogResult.Positive) {
                        offerDeclined = true
                    } else {
                        retryResult = makePurchase(
                            request,
                            options.copy(paymentMethod = PaymentMethod.Platform),
                            stateP,
                        )
                    }
                }
            }
        }
        // After a retry, only the retry's outcome counts. A non-error value is taken to be a
        // CompletedPurchase and converted by mapPurchase.
        val value = (retryResult ?: makeResult).result.value
        val result = if (value !is BillingError) {
            BillingResult(mapPurchase(request, value as CompletedPurchase))
        } else {
            BillingResult(value)
        }
        // A declined offer already showed the failure popup, so no second dialog follows.
        if (!offerDeclined) {
            if (result.value !is BillingError) {
                paymentDialogs.showMessage(
                    R.string.sk_payments_purchase_success_title,
                    R.string.sk_payments_purchase_success_message,
                    R.string.sk_payments_purchase_success_action,
                )
            } else {
                // Canceled and Redirect stay silent; Pending and Deferred share one message, as do
                // the two verification errors, and any unlisted type gets the generic failure
                // dialog.
                when (result.error?.type) {
                    BillingErrorType.Canceled, BillingErrorType.Redirect -> Unit
                    BillingErrorType.Interrupted -> paymentDialogs.showDialog(
                        R.string.sk_payments_purchase_interrupted_title,
                        R.string.sk_payments_purchase_interrupted_message,
                        R.string.sk_payments_purchase_failed_action,
                    )
                    BillingErrorType.AlreadyOwned -> paymentDialogs.showDialog(
                        R.string.sk_payments_purchase_already_bought_title,
                        R.string.sk_payments_purchase_already_bought_message,
                        R.string.sk_payments_purchase_failed_action,
                    )
                    BillingErrorType.Pending, BillingErrorType.Deferred -> paymentDialogs.showDialog(
                        R.string.sk_payments_purchase_pending_title,
                        R.string.sk_payments_purchase_pending_message,
                        R.string.sk_payments_purchase_pending_action,
                    )
                    BillingErrorType.VerificationFailed, BillingErrorType.InvalidSignature -> paymentDialogs.showDialog(
                        R.string.sk_payments_purchase_verification_failed_title,
                        R.string.sk_payments_purchase_verification_failed_message,
                        R.string.sk_payments_purchase_pending_action,
                    )
                    else -> paymentDialogs.showDialog(
                        R.string.sk_payments_purchase_failed_title,
                        R.string.sk_payments_purchase_failed_message,
                        R.string.sk_payments_purchase_failed_action,
                    )
                }
            }
        }
        return result
    }

    companion object {
        @JvmStatic
        fun mapPurchase(request: ProductRequest, purchase: CompletedPurchase): PurchaseInfo = with(purchase) {
            PurchaseInfo(
                product.id,
                request.placement,
                product.receipt.purchaseVectorId,
                product.receipt.orderId,
                when (record.store) {
                    Store.Platform -> PaymentMethod.Platform
                    Store.SayPay -> PaymentMethod.SayPay
                    Store.OtherPlatform -> PaymentMethod.Platform
                },
                record.token,
                record.originalJson,
                record.signature,
                record.currency,
                record.quantity,
            )
        }
    }
}
