/*
 * Tests the billing manager against the test's store and SayPay service, answering its dialogs
 * through the Robolectric main looper. answeringDialogs runs a purchase on an IO thread and polls
 * the looper, clicking each dialog as it appears and recording its title, so tests can assert both
 * the result and the dialog sequence. Managers share the store, analytics and remote config
 * fields, so a setting like store.paid or the popup flag holds for every manager made after it in
 * that test.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.R

/**
 * Runs [block] off the main thread, clicking [buttons] in turn on the dialogs it shows (positive once they
 * run out), and gives its result and the dialogs' titles. The example uses it too.
 */
fun <T> answeringDialogs(vararg buttons: Int, block: suspend () -> T): Pair<T, List<String>> {
    val titles = mutableListOf<String>()
    // The block runs off the main thread because it suspends on dialogs that only appear once the
    // main looper is idled here.
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    while (!job.isCompleted) {
        // Runs posted work, which is how a requested dialog gets built and shown.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // isShowing skips the latest dialog once it is answered, so each dialog is clicked and
        // titled only once.
        if (dialog != null && dialog.isShowing) {
            titles += shadowOf(dialog).title.toString()
            // The nth dialog takes the nth button; e.g. with one button given, a second dialog
            // falls back to positive.
            dialog.getButton(buttons.getOrElse(titles.size - 1) { AlertDialog.BUTTON_POSITIVE }).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A short pause between polls lets the IO coroutine make progress.
        Thread.sleep(5)
    }
    // The job has completed, so this await returns at once with its result or rethrows its
    // failure.
    return runBlocking { job.await() } to titles
}

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    /**
     * Lazy, so the activity is built on the first manager() call inside the test.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val analytics = AnalyticsImpl(Logger())
    private val store = StandInPlatformStore("coins", "gems")
    private val sayPayService = StandInSayPay()
    private val remoteConfig = SdkStateImpl()
    /**
     * A plain Job whose children can be joined, so work launched by checkNonConfirmedPurchases can
     * be awaited.
     */
    private val billingScope = CoroutineScope(Job())
    private val coins = ProductRequest("coins", "shop")
    private val any = PurchaseOptions()

    private fun manager(sayPayBilling: SayPayBilling = sayPayService, sayPay: Boolean = false, ready: Boolean = true) = BillingManager(
        BillingDependencies(
            Logger(), store, sayPayBilling, PaymentsAnalytics(analytics), PaymentDialogs(activity), remoteConfig,
            CoroutineContexts(Dispatchers.Default, Dispatchers.IO), billingScope,
        ),
    ).apply {
        sayPayEnabled = sayPay
        // connected is always true here; ready chooses between a working manager and one that
        // answers ServiceDisabled.
        runBlocking { syncState(true, ready) }
    }

    /**
     * A SayPay service whose every purchase fails with type, for the fallback and dialog tests.
     */
    private fun sayPayFailing(type: BillingErrorType) = SayPayBilling { _, _, _, _ -> BillingResult(BillingError(type, null)) }

    private fun title(id: Int) = activity.getString(id)

    private fun purchase(manager: BillingManager, options: PurchaseOptions = any, vararg buttons: Int) =
        answeringDialogs(*buttons) { manager.purchase(coins, options, PurchaseParams()) }

    @Test
    fun `while not ready every operation but event handling and consume is ServiceDisabled`() = runBlocking {
        val manager = manager(ready = false)
        val disabled = BillingError(BillingErrorType.ServiceDisabled, null)
        val purchase = completedPurchase("coins", Store.Platform, 1)
        // mapPurchase is called on the class, so info can be built even though this manager is not
        // ready.
        val info = BillingManager.mapPurchase(coins, purchase)
        assertEquals(disabled, manager.getConfirmedProducts().error)
        assertEquals(disabled, manager.getNonConfirmedProducts().error)
        assertEquals(disabled, manager.fetchProducts(listOf(coins)).error)
        assertEquals(disabled, manager.confirmPurchase(info).error)
        assertEquals(disabled, manager.purchase(coins, any, PurchaseParams()).error)
        // Events and consume still reach the store while not ready, as the store's own list shows.
        manager.handleBillingEvent(BillingEvent(purchase))
        assertEquals(listOf(purchase), store.getNonConfirmedProducts().value)
        manager.consumeProduct(ConfirmedPurchase("coins", purchase.record.token), info)
        assertEquals(emptyList<CompletedPurchase>(), store.getNonConfirmedProducts().value)
    }

    @Test
    fun `a store event's purchase is non-confirmed, then confirmed, then gone once consumed`() = runBlocking {
        val manager = manager()
        val purchase = completedPurchase("coins", Store.Platform, 1)
        manager.handleBillingEvent(BillingEvent(purchase))
        assertEquals(listOf(purchase), manager.getNonConfirmedProducts().value)
        val info = BillingManager.mapPurchase(coins, purchase)
        val confirmed = manager.confirmPurchase(info).value as ConfirmedPurchase
        assertEquals(emptyList<CompletedPurchase>(), manager.getNonConfirmedProducts().value)
        assertEquals(listOf(purchase), manager.getConfirmedProducts().value)
        manager.consumeProduct(confirmed, info)
        assertEquals(emptyList<CompletedPurchase>(), manager.getConfirmedProducts().value)
    }

    @Test
    fun `checkNonConfirmedPurchases fetches the non-confirmed list on billingScope`() {
        val manager = manager()
        val purchase = completedPurchase("gems", Store.Platform, 1)
        runBlocking { manager.handleBillingEvent(BillingEvent(purchase)) }
        // Clears earlier logs so only those from the check are compared.
        ShadowLog.clear()
        manager.checkNonConfirmedPurchases()
        // Waits for the check launched on billingScope before reading the logs.
        runBlocking { billingScope.coroutineContext.job.children.forEach { it.join() } }
        assertEquals(
            listOf("onNonConfirmedPurchasesFound: null", "getNonConfirmedProducts: ${PurchasesResult(listOf(purchase), null)}"),
            ShadowLog.getLogsForTag("BillingManager").map { it.msg },
        )
    }

    @Test
    fun `fetchProducts gives the details of the requested products the store has`() = runBlocking {
        assertEquals(listOf(ProductDetails("coins")), manager().fetchProducts(listOf(coins, ProductRequest("unknown", null))).value)
    }

    @Test
    fun `a paid platform purchase is mapped and shown as a success, an unpaid one as a failure`() {
        store.paid = true
        val (paid, titles) = purchase(manager())
        val info = paid.value as PurchaseInfo
        // A platform purchase keeps the request's id and placement and records Platform as its
        // method.
        assertEquals(listOf("coins", "shop", PaymentMethod.Platform), listOf(info.productId, info.placement, info.paymentMethod))
        assertEquals(listOf(title(R.string.sk_payments_purchase_success_title)), titles)
        store.paid = false
        val (unpaid, failedTitles) = purchase(manager())
        assertEquals(BillingErrorType.PaymentDeclined, unpaid.error?.type)
        assertEquals(listOf(title(R.string.sk_payments_purchase_failed_title)), failedTitles)
    }

    @Test
    fun `SayPay is tried first when enabled, and the store takes over on the fallback errors only`() {
        sayPayService.paid = true
        // With SayPay enabled and paying, the purchase is recorded as a SayPay one.
        assertEquals(PaymentMethod.SayPay, (purchase(manager(sayPay = true)).first.value as PurchaseInfo).paymentMethod)
        store.paid = true
        // These four SayPay errors hand the purchase to the store, which pays since store.paid is
        // now true.
        val fallbacks = listOf(BillingErrorType.Redirect, BillingErrorType.ProductNotSupported, BillingErrorType.ServiceDisabled, BillingErrorType.SayPayUnavailable)
        for (type in fallbacks) {
            val (result, _) = purchase(manager(sayPayFailing(type), sayPay = true))
            assertEquals(PaymentMethod.Platform, (result.value as PurchaseInfo).paymentMethod)
        }
        // PaymentDeclined is returned as is, with no retry on the store.
        assertEquals(BillingErrorType.PaymentDeclined, purchase(manager(sayPayFailing(BillingErrorType.PaymentDeclined), sayPay = true)).first.error?.type)
        // An explicit SayPay request never falls back, even on Redirect.
        assertEquals(BillingErrorType.Redirect, purchase(manager(sayPayFailing(BillingErrorType.Redirect), sayPay = true), PurchaseOptions(PaymentMethod.SayPay)).first.error?.type)
    }

    @Test
    fun `an explicit SayPay request fails at once while SayPay is off, as does a product SayPay cannot find`() {
        store.paid = true
        // manager() leaves SayPay off, so an explicit SayPay request fails as ServiceDisabled and
        // shows the failed dialog.
        val (result, titles) = purchase(manager(), PurchaseOptions(PaymentMethod.SayPay))
        assertEquals(BillingErrorType.ServiceDisabled, result.error?.type)
        assertEquals(listOf(title(R.string.sk_payments_purchase_failed_title)), titles)
        val (unknown, _) = answeringDialogs { manager(sayPay = true).purchase(ProductRequest("unknown", null), any, PurchaseParams()) }
        assertEquals(BillingError("Failed to find product"), unknown.error)
        // Both failures are tracked with the action purchase and their reason, in order.
        assertEquals(
            listOf(AnalyticsEvent("sk_purchase_failure", null, null, "ServiceDisabled", "purchase: SayPay is disabled"), AnalyticsEvent("sk_purchase_failure", null, null, "Unknown", "purchase: fetchProducts")),
            analytics.events.toList(),
        )
        // Neither failure left a purchase waiting for confirmation in the store.
        assertEquals(emptyList<CompletedPurchase>(), runBlocking { store.getNonConfirmedProducts().value })
    }

    @Test
    fun `each error type shows the dialog it selects, a canceled purchase none`() {
        val expected = mapOf(
            BillingErrorType.Interrupted to R.string.sk_payments_purchase_interrupted_title,
            BillingErrorType.AlreadyOwned to R.string.sk_payments_purchase_already_bought_title,
            BillingErrorType.Pending to R.string.sk_payments_purchase_pending_title,
            BillingErrorType.VerificationFailed to R.string.sk_payments_purchase_verification_failed_title,
            BillingErrorType.Timeout to R.string.sk_payments_purchase_failed_title,
            BillingErrorType.Canceled to null,
        )
        // Each type goes through explicit SayPay, so no store fallback hides its dialog; Timeout
        // shows the generic failed title and Canceled shows none.
        for ((type, titleId) in expected) {
            val (_, titles) = purchase(manager(sayPayFailing(type), sayPay = true), PurchaseOptions(PaymentMethod.SayPay))
            assertEquals(type.name, listOfNotNull(titleId?.let(::title)), titles)
        }
    }

    @Test
    fun `a failed SayPay purchase offers the store when the popup flag is on, and Positive retries there`() {
        // The flag lives in the shared remote config, so it holds for both managers below.
        remoteConfig.runtime.saypay_fail_popup = true
        store.paid = true
        val offer = title(R.string.sk_payments_purchase_failed_with_offer_title)
        // The SayPay attempt fails, as the declined case shows; Positive on the store offer
        // retries on the store, which pays, so the success dialog follows the offer.
        val (retried, titles) = purchase(manager(sayPay = true), any, AlertDialog.BUTTON_POSITIVE)
        assertEquals(PaymentMethod.Platform, (retried.value as PurchaseInfo).paymentMethod)
        assertEquals(listOf(offer, title(R.string.sk_payments_purchase_success_title)), titles)
        // Negative keeps the SayPay failure, PaymentDeclined, and no further dialog appears.
        val (declined, declinedTitles) = purchase(manager(sayPay = true), any, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(BillingErrorType.PaymentDeclined, declined.error?.type)
        assertEquals(listOf(offer), declinedTitles)
        // Each offer records a shown event with a null text2, then the answer's name.
        assertEquals(
            listOf("coins" to null, "coins" to "Positive", "coins" to null, "coins" to "Negative"),
            analytics.events.map { it.text1 to it.text2 },
        )
    }

    @Test
    fun `no store offer for a canceled, already owned or redirected SayPay purchase, nor with the flag off`() {
        remoteConfig.runtime.saypay_fail_popup = true
        // For these three no offer appears; only AlreadyOwned shows its own dialog.
        for (type in listOf(BillingErrorType.Canceled, BillingErrorType.AlreadyOwned, BillingErrorType.Redirect)) {
            val (_, titles) = purchase(manager(sayPayFailing(type), sayPay = true), PurchaseOptions(PaymentMethod.SayPay))
            assertEquals(type.name, listOfNotNull(title(R.string.sk_payments_purchase_already_bought_title).takeIf { type == BillingErrorType.AlreadyOwned }), titles)
        }
        remoteConfig.runtime.saypay_fail_popup = false
        // With the flag off, a failed SayPay purchase shows only the generic failed dialog.
        assertEquals(listOf(title(R.string.sk_payments_purchase_failed_title)), purchase(manager(sayPay = true)).second)
    }
}
