/*
 * Plays a purchase through the checkout opened in a browser and checks how the SDK settles it when
 * the user comes back without a return link. In that case the SDK asks the vendor server for the
 * order and answers the purchase callback from the order's state. start resets the host, writes
 * the order-validation settings into the keyed boot document, registers a browser with Custom Tabs
 * and inits the SDK. open then launches CheckoutActivity from the game's started intents, and
 * comeBack walks it through pause, stop, restart and resume. Order requests are counted from
 * VendorServer.requests.
 */
package com.solvivo.paymentlinks

import android.app.Activity
import android.os.Looper
import com.solvivo.paymentlinks.browser.ChromeTabPlugin
import com.solvivo.paymentlinks.checkout.CheckoutController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.VendorServer

/** Job 4: the user comes back from the checkout without a return link and the SDK asks for the order. */
@RunWith(RobolectricTestRunner::class)
class OrderValidationTest {
    private val player = "player-7"
    private lateinit var game: Activity

    /**
     * The defaults retry = 2 and rate = 50 keep polling short. The settings are written before
     * init because the SDK reads them from the boot.json served during init.
     */
    private fun start(retry: Int = 2, rate: Int = 50, timeout: Int = 5000) {
        SdkHost.reset()
        VendorServer.edit(SdkHost.KEY) { this.retry = retry; this.rate = rate; this.timeout = timeout }
        SdkHost.offerBrowser()
        game = SdkHost.gameActivity()
        SdkHost.init(activity = game)
    }

    /**
     * Read anew on each use, because reset destroys the controller and the next init creates
     * another one.
     */
    private val plugin get() = CheckoutController.instance!!.findPlugin("plugin_checkout_chrome_tab") as ChromeTabPlugin

    /** Opens the checkout of [purchaseId] as the game does and waits until the browser was launched. */
    private fun open(purchaseId: String, url: String = VendorServer.createSession(purchaseId, player).checkoutUrl): ActivityController<CheckoutActivity> {
        // The last purchase is answered before the controller clears it and resets closeSent.
        SdkHost.waitUntil({ "The last purchase is still closing" }) { !CheckoutController.instance!!.closeSent }
        SdkHost.answers.clear()
        BridgeAPI().openCheckout(purchaseId, url, player)
        // Drains the game's started intents and keeps the last one for CheckoutActivity; last
        // throws NoSuchElementException when none was started, which fails the test.
        val intent = generateSequence { shadowOf(game).nextStartedActivity }
            .last { it.component?.className == CheckoutActivity::class.java.name }
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup()
        // Idling the main looper runs the work the activity's setup posted, so the browser launch
        // can be observed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(plugin.browserLaunched)
        return checkout
    }

    /** The user returns from the browser to the checkout activity with no return link. */
    private fun comeBack(checkout: ActivityController<CheckoutActivity>) = checkout.pause().stop().restart().resume()

    private fun orderGets() = VendorServer.requests.filter { it.method == "GET" && it.path.startsWith("/v1/purchase/") }

    @Test
    fun finalStatesAnswerTheirCallback() {
        start()
        for ((mark, answer) in listOf<Pair<(String) -> Unit, String>>(
            VendorServer::markPaid to "onPurchaseSuccess",
            VendorServer::markFailed to "onPurchaseFailed:ChargeFailed",
            VendorServer::markCanceled to "onPurchaseCanceled:ChargeCanceled",
        )) {
            val purchaseId = "p-$answer"
            val checkout = open(purchaseId)
            // Marking the order after opening but before coming back means the first order request
            // already sees the final state.
            mark(purchaseId)
            comeBack(checkout)
            SdkHost.await(answer.substringBefore(':'))
            assertEquals(listOf(answer), SdkHost.answers)
            // The answered order must be the server's order for this purchase, matched by its
            // orderId.
            assertEquals(VendorServer.order(purchaseId).orderId, SdkHost.orders.last()!!.orderId)
            assertTrue(checkout.get().isFinishing)
        }
        // The first order request belongs to the first purchase, p-onPurchaseSuccess; three
        // requests in all means one per final state, with no polling.
        val get = orderGets().first()
        assertEquals("/v1/purchase/p-onPurchaseSuccess/player/$player", get.path)
        assertTrue(get.query!!, get.query!!.startsWith("platform=android&sdk_version="))
        assertEquals(SdkHost.KEY, get.headers["X-Checkout-Token"])
        assertEquals(3, orderGets().size)
    }

    @Test
    fun anOpenOrderIsPolledThenCanceledOnceForTwoCloses() {
        start()
        val session = VendorServer.createSession("p-open", player)
        val checkout = open("p-open", session.checkoutUrl)
        comeBack(checkout)
        // A second close while the first validation runs sends nothing.
        plugin.callback.onCheckoutPluginTaskFinished(plugin, null)
        // Only one cancel answer is recorded even though two closes were sent.
        assertEquals("onPurchaseCanceled:BrowserClosed", SdkHost.await("onPurchaseCanceled"))
        assertEquals(listOf("onPurchaseCanceled:BrowserClosed"), SdkHost.answers)
        assertEquals(3, orderGets().size) // the first ask and retry = 2 polls
        val cancels = VendorServer.requests.filter { it.method == "POST" && it.path == "/v1/session/cancel" }
        // Exactly one cancel, carrying the session token as a bearer token; the server then marks
        // the order payment_canceled.
        assertEquals(listOf("Bearer ${session.sessionToken}"), cancels.map { it.headers["Authorization"] })
        assertEquals("payment_canceled", VendorServer.order("p-open").state)
    }

    @Test
    fun lookupErrorsAnswerTheirSdkError() {
        start()
        // A session for another player makes p-other exist, so the server refuses its lookup by
        // player (400) rather than by purchase (404).
        VendorServer.createSession("p-other", "someone-else")
        for ((purchaseId, answer) in listOf(
            "p-unknown" to "onPurchaseFailed:PurchaseNotFound(orderId=p-unknown)",
            "p-other" to "onPurchaseCanceled:CustomerValidationFailed(playerId=$player)",
        )) {
            // The URL carries the purchase id after '#', as createSession's checkout URLs do;
            // p-unknown has no session, so the server answers 404 for it.
            comeBack(open(purchaseId, "${VendorServer.CHECKOUT}/sess_x#$purchaseId"))
            SdkHost.await(answer.substringBefore(':'))
            assertEquals(listOf(answer), SdkHost.answers)
        }
    }

    @Test
    fun anOrderOpenPastTheTimeoutAnswersValidationOrderTimeout() {
        // retry = 100 at rate = 50 would poll for about 100 × 50 = 5000 ms, well past timeout =
        // 400, so the timeout ends validation first.
        start(retry = 100, rate = 50, timeout = 400)
        comeBack(open("p-slow"))
        SdkHost.await("onPurchaseCanceled")
        assertEquals(listOf("onPurchaseCanceled:ValidationOrderTimeout"), SdkHost.answers)
        // A timeout answers canceled without asking the server to cancel the session.
        assertTrue(VendorServer.requests.none { it.method == "POST" && it.path == "/v1/session/cancel" })
    }
}
