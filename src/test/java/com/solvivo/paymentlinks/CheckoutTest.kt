/*
 * Tests opening a checkout through BridgeAPI end to end under Robolectric, with SdkHost driving
 * the SDK and VendorServer serving sessions, config and return links. open creates a session and
 * returns the intent the game activity started. checkout runs CheckoutActivity from that intent.
 * SdkHost.answers records each callback to the game in order, as a name or as name:error. The
 * tests cover the URL and browser mode chosen, the browser intent, return links, argument checks,
 * mode settings and answers given before init.
 */
package com.solvivo.paymentlinks

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import androidx.browser.customtabs.TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY
import com.solvivo.paymentlinks.SdkHost.BROWSER
import com.solvivo.paymentlinks.SdkHost.KEY
import com.solvivo.paymentlinks.browser.ChromeTabPlugin
import com.solvivo.paymentlinks.checkout.CheckoutController
import com.solvivo.paymentlinks.config.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.VendorServer

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val player = "player_1"
    private lateinit var game: Activity

    @Before
    fun setUp() {
        // Each test starts from reset SDK state and a new game activity;
        // setBrowserModeKeepsAnUnknownModeAndYieldsToTheEnforcedOne calls this again to start
        // over.
        SdkHost.reset()
        game = SdkHost.gameActivity()
    }

    /** Opens a checkout for a new session of [purchaseId] and returns the intent the game activity started. */
    private fun open(api: BridgeAPI, purchaseId: String): Pair<VendorServer.Session, Intent> {
        val session = VendorServer.createSession(purchaseId, player)
        api.openCheckout(purchaseId, session.checkoutUrl, player)
        // nextStartedActivity consumes the intent, and is null when the call started nothing.
        return session to shadowOf(game).nextStartedActivity
    }

    /** Runs CheckoutActivity from [intent] and lets the browser's service connect. */
    private fun checkout(intent: Intent): ActivityController<CheckoutActivity> =
        Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun openStartsTheCheckoutAndLaunchesItAsTwa() {
        SdkHost.offerBrowser()
        val api = SdkHost.init(activity = game)
        // After init, the setter answers the value it set.
        assertTrue(api.setPortraitOrientationLock(true))
        val (session, start) = open(api, "p1")

        // The expected URL is the session token path, then the query the SDK adds for platform,
        // browser type, resource, version, engine and the percent-encoded redirect, then the
        // purchase id as the fragment.
        val url = "${VendorServer.CHECKOUT}/${session.sessionToken}?platform=android&browserType=twa&resource=pl_sdk" +
            "&source_version=2.0.0&engine=unity&redirectUrl=acnative-CoinSort%3A%2F%2Faction#p1"
        assertEquals(CheckoutActivity::class.java.name, start.component?.className)
        // With a browser offered and no enforcement, the mode resolves to twa.
        assertEquals("twa", start.getStringExtra("checkout_browser_mode"))
        assertEquals(url, start.getStringExtra("checkout_url"))

        val activity = checkout(start).get()
        // The portrait lock set above reaches the checkout activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // The browser intent CheckoutActivity starts: the offered browser package, the same URL
        // and the trusted web activity flag.
        val twa = shadowOf(activity).nextStartedActivity
        assertEquals(BROWSER, twa.`package`)
        assertEquals(url, twa.dataString)
        assertTrue(twa.getBooleanExtra(EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false))
        // Opening answers nothing beyond the earlier onInitialized.
        assertEquals(listOf("onInitialized"), SdkHost.answers)
    }

    @Test
    fun returnLinksAnswerTheirCallbackWithTheOrder() {
        // Internal enforcement with a CCT default opens a plain Custom Tab.
        VendorServer.edit(KEY) { enforceBrowser = "internal"; internalBrowserDefault = "cct" }
        SdkHost.offerBrowser()
        val api = SdkHost.init(activity = game)
        // Each status gets its own purchase id, such as p_cancel, and its expected answer; cancel,
        // for example, maps to onPurchaseCanceled with ChargeCanceled.
        for ((status, answer) in listOf(
            "success" to "onPurchaseSuccess",
            "cancel" to "onPurchaseCanceled:ChargeCanceled",
            "fail" to "onPurchaseFailed:ChargeFailed",
        )) {
            val purchaseId = "p_$status"
            val (session, start) = open(api, purchaseId)
            assertEquals("cct", start.getStringExtra("checkout_browser_mode"))
            val url = start.getStringExtra("checkout_url")
            val checkout = checkout(start)
            val tab = shadowOf(checkout.get()).nextStartedActivity
            assertEquals(BROWSER, tab.`package`)
            assertEquals(url, tab.dataString)
            // No trusted web activity flag, so this is a plain Custom Tab.
            assertFalse(tab.hasExtra(EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY))

            // The user is in the browser; the link brings the activity back, then resumes it.
            checkout.pause().stop().restart()
                .newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(VendorServer.returnLink(purchaseId, status)))).resume()
            // The answer arrives asynchronously, so the test waits for it by name before reading
            // the order.
            SdkHost.await(answer)
            assertFalse(CheckoutController.instance!!.closeSent) // the link is not also taken for a return without one
            val order = SdkHost.orders.last()!!
            // The order id comes from VendorServer's order for the purchase, while the purchase id
            // and session token come back through the return link's query.
            assertEquals(
                listOf(VendorServer.order(purchaseId).orderId, purchaseId, session.sessionToken),
                listOf(order.orderId, order.purchaseId, order.sessionToken),
            )
            // The return link finished the activity.
            assertTrue(checkout.get().isFinishing)
        }
    }

    @Test
    fun theCheckoutWrapperGetsTheSessionAndMode() {
        // The wrapper flag in VendorServer's config swaps the checkout URL for the wrapper page on
        // VendorServer.SELF.
        VendorServer.edit(KEY) { useCheckoutWrapper = true }
        SdkHost.offerBrowser()
        val (session, start) = open(SdkHost.init(activity = game), "p1")
        // The wrapper URL carries the session token, the checkout base URL, the key as checkout
        // token, the SDK version, the identifier, platform and browser type, but no purchase
        // fragment.
        assertEquals(
            "${VendorServer.SELF}/wrapper/?sessionToken=${session.sessionToken}&url=${VendorServer.CHECKOUT}" +
                "&checkoutToken=$KEY&sdkV=2.0.0&identifier=CoinSort&platform=android&browserType=twa",
            start.getStringExtra("checkout_url"),
        )
    }

    @Test
    fun badArgumentsAndNoCapableBrowserAnswerTheirError() {
        VendorServer.edit(KEY) {
            // Purchase ids must be p followed by digits, so p1 passes and x1 fails.
            purchaseIdValidations += "^p\\d+$"
            parsedUrlValidations += "^https://checkout\\.vendor\\.example/\\S+#"
        }
        val api = SdkHost.init(activity = game) // no browser with Custom Tabs on the device
        val session = VendorServer.createSession("p1", player)
        // A blank customer id fails as InvalidArgumentCustomerId.
        api.openCheckout("p1", session.checkoutUrl, " ")
        api.openCheckout("x1", session.checkoutUrl, player)
        // Same session on a wrong host, so the parsed URL check fails.
        api.openCheckout("p1", "https://elsewhere.example/${session.sessionToken}#p1", player)
        // None of the three rejected calls started an activity.
        assertNull(shadowOf(game).nextStartedActivity)

        // Without a capable browser the checkout goes external, and no plugin shows that mode.
        api.openCheckout("p1", session.checkoutUrl, player)
        val start = shadowOf(game).nextStartedActivity
        assertEquals("external", start.getStringExtra("checkout_browser_mode"))
        // The error for the external mode is answered only once the checkout activity runs.
        checkout(start)
        // Answers keep call order, and the purchase id error names the rejected id.
        assertEquals(
            listOf(
                "onInitialized",
                "onPurchaseFailed:InvalidArgumentCustomerId",
                "onPurchaseFailed:InvalidArgumentPurchaseId(purchaseId=x1)",
                "onPurchaseFailed:InvalidArgumentParsedUrl",
                "onPurchaseFailed:BrowserDisabledOrNotAvailable",
            ),
            SdkHost.answers,
        )
    }

    @Test
    fun setBrowserModeKeepsAnUnknownModeAndYieldsToTheEnforcedOne() {
        SdkHost.offerBrowser()
        var api = SdkHost.init(activity = game)
        // An unknown mode keeps the current one, internal by default.
        assertEquals("internal", api.setBrowserMode("sideways"))
        assertEquals("external", api.setBrowserMode("external"))
        // The current mode is now external, so the unknown mode answers external.
        assertEquals("external", api.setBrowserMode("sideways"))
        assertEquals("external", open(api, "p1").second.getStringExtra("checkout_browser_mode"))

        // Starts over with fresh SDK state and a new game activity.
        setUp()
        VendorServer.edit(KEY) { enforceBrowser = "internal" }
        api = SdkHost.init(activity = game)
        // The enforced internal mode wins over the requested external one.
        assertEquals("internal", api.setBrowserMode("external"))
        // The enforced internal mode resolves to twa for this checkout.
        assertEquals("twa", open(api, "p2").second.getStringExtra("checkout_browser_mode"))
    }

    @Test
    fun settingsAnswerTheirCurrentValueBeforeInit() {
        // Set before any BridgeAPI exists, so the before-init answers below read these values.
        ConfigManager.sessionInfoModel.apply { isDebugEnabled = true; isPortraitLockEnabled = true; isCheckoutServiceEnabled = true }
        val api = BridgeAPI()
        // Before init these calls answer null, and the browser mode stays unset.
        assertNull(api.checkCapabilities())
        assertNull(api.getSdkVersion())
        assertNull(api.registerPlugin(ChromeTabPlugin()))
        assertNull(api.setBrowserMode("external"))
        assertNull(ConfigManager.sessionInfoModel.browserMode)
        // Before init a setter answers the current value, true, not the requested false.
        assertTrue(api.setDebugMode(false))
        assertTrue(api.setPortraitOrientationLock(false))
        assertTrue(api.setCheckoutServiceMode(false))

        SdkHost.init(api, game)
        assertEquals("2.0.0", api.getSdkVersion())
        // After init the same call answers the value just set, false.
        assertFalse(api.setDebugMode(false))
    }
}
