/*
 * Tests CheckoutService, the foreground service run beside CheckoutActivity, under Robolectric
 * with SdkHost and VendorServer. open inits the SDK, offers a browser, asks for service mode,
 * opens a checkout and builds CheckoutActivity from the started intent. openWithService first
 * grants the permission and wires the service's binder so the activity's bind reaches it. The
 * tests then check start, stop, timeout and a missing permission through shadow records and
 * through logs that reached VendorServer.
 */
package com.solvivo.paymentlinks

import android.Manifest.permission.FOREGROUND_SERVICE
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import standin.VendorServer

@RunWith(RobolectricTestRunner::class)
class CheckoutServiceTest {
    /**
     * Read as an Application so its shadow can report started, stopped and bound services.
     */
    private val app get() = SdkHost.app as Application
    /**
     * Builds a new intent on each read.
     */
    private val serviceIntent get() = Intent(app, CheckoutService::class.java)

    /**
     * Clears SDK state left by earlier tests.
     */
    @Before
    fun setUp() = SdkHost.reset()

    /** Inits, asks for service mode, and opens a checkout; returns the mode's answer and the activity. */
    private fun open(beforeOpen: () -> Unit = {}): Pair<Boolean, ActivityController<CheckoutActivity>> {
        val game = SdkHost.gameActivity()
        val api = SdkHost.init(activity = game)
        SdkHost.offerBrowser()
        // The mode's answer is read here, before beforeOpen can change the permission.
        val on = api.setCheckoutServiceMode(true)
        // Runs between setting the mode and opening the checkout.
        beforeOpen()
        val session = VendorServer.createSession("p1", "player1")
        api.openCheckout("p1", session.checkoutUrl, "player1")
        val started = shadowOf(game).nextStartedActivity
        // setup() creates, starts and resumes the activity, which is when the service start and
        // bind are recorded.
        return on to Robolectric.buildActivity(CheckoutActivity::class.java, started).setup()
    }

    private fun checkoutServiceCalls() =
        shadowOf(app).allStartedServices.count { it.component?.className == CheckoutService::class.java.name }

    /** Robolectric starts no services: build one as the system would, and let the bind reach it. */
    private fun openWithService(): Pair<ActivityController<CheckoutActivity>, ServiceController<CheckoutService>> {
        // Granted before open, because without it setCheckoutServiceMode answers false, as
        // serviceNeedsThePermission shows.
        shadowOf(app).grantPermissions(FOREGROUND_SERVICE)
        val service = Robolectric.buildService(CheckoutService::class.java, serviceIntent).create()
        // Maps the service intent to the created service's onBind binder, so the activity's
        // bindService connects to that binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, ComponentName(app, CheckoutService::class.java), service.get().onBind(serviceIntent),
        )
        val (on, activity) = open()
        assertTrue(on)
        // One start (startForegroundService) and one bind, both recorded by Robolectric.
        assertEquals(2, checkoutServiceCalls())
        assertTrue(activity.get().serviceConnection in shadowOf(app).boundServiceConnections)
        // startCommand with flags 0 and start id 1 delivers the start to the service; the
        // foreground notification the tests read comes after it.
        return activity to service.startCommand(0, 1)
    }

    /** Waits until one log that reached the stand-in holds every one of [parts]. */
    private fun awaitLog(vararg parts: String) {
        // Matches only when a single log entry contains every part as a substring; parts spread
        // across entries do not match.
        val seen = VendorServer.awaitLogs { l -> l.any { e -> parts.all { it in e } } }
        // On failure the message lists every log received.
        assertTrue(VendorServer.logs.toString(), seen)
    }

    @Test
    fun serviceRunsWithTheCheckoutAndStopsWithIt() {
        val (activity, service) = openWithService()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Payment in CoinSort is in process.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        awaitLog("Foreground service started")

        val connection = activity.get().serviceConnection
        // Destroying the activity both stops and unbinds the service.
        activity.destroy()
        assertEquals(CheckoutService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(connection in shadowOf(app).unboundServiceConnections)
        // Stopped and unbound: the system destroys the service now.
        service.destroy()
        // hadTimeout false: the service ended with the checkout, not through onTimeout.
        awaitLog("Foreground service stopped", "\"hadTimeout\":false")
    }

    @Test
    fun serviceStopsItselfOnTimeout() {
        val (_, service) = openWithService()
        // Start id 1 matches the one given to startCommand; the type is the short-service type.
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        // onTimeout makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        awaitLog("Foreground service stopped", "\"hadTimeout\":true")
    }

    @Test
    fun serviceNeedsThePermission() {
        // Without the permission the mode stays off.
        assertFalse(open().first)
        // With the mode off, neither a start nor a bind is attempted.
        assertEquals(0, checkoutServiceCalls())

        // Granted when the mode is set but lost by the time the checkout opens: only logged.
        SdkHost.reset()
        shadowOf(app).grantPermissions(FOREGROUND_SERVICE)
        assertTrue(open { shadowOf(app).denyPermissions(FOREGROUND_SERVICE) }.first)
        assertEquals(0, checkoutServiceCalls())
        awaitLog("Could not start foreground service. Permission not found")
    }
}
