/*
 * Checks the SDK's traffic to the vendor server's log and events endpoints after init. It covers
 * events filtered by the boot document's log severity, an analytics event sent before the network
 * is reported up, and crash logs kept in a file and in Unity's preferences being sent on the next
 * boot. Bodies are read back from VendorServer.logs and events as JSON. Sends run as children of
 * Logger.logScope, so settleLogs joins them before a test asserts that something was not sent.
 */
package com.solvivo.paymentlinks

import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkAnalyticsEvent
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.validation.AnalyticHandler
import com.solvivo.paymentlinks.validation.NetworkObserver
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.VendorServer

@RunWith(RobolectricTestRunner::class)
class LogsTest {
    private val unityKey = "AC_PAYMENT_LINKS_UNITY_CRASH_LOG"

    @Before
    fun setUp() = SdkHost.reset()

    /**
     * Returns the string content of a top-level JSON field, or null when the field is absent;
     * jsonPrimitive throws when the field holds an object or array.
     */
    private fun field(body: String, name: String) = Json.parseToJsonElement(body).jsonObject[name]?.jsonPrimitive?.content

    /** Waits until every log send started so far has ended. */
    private fun settleLogs() = runBlocking {
        // Takes a fresh snapshot of the children after each join, so jobs started in the meantime
        // are also awaited; it returns only when a snapshot finds no child.
        do { val jobs = Logger.logScope.coroutineContext.job.children.toList(); jobs.joinAll() } while (jobs.isNotEmpty())
    }

    @Test
    fun onlyEventsWithinTheBootSeverityReachTheLogUrl() {
        VendorServer.edit(SdkHost.KEY) { severity = "warning" }
        SdkHost.init()
        Logger.log(LogEvent.LogBrowserMode("probe-info")) // severity 4: below "warning"
        Logger.log(LogEvent.LogBrowserModeInvalid("probe-warning", "twa")) // severity 3
        // Waiting for the warning first and then settling every send makes the absence check below
        // meaningful instead of racing the info send.
        assertTrue(VendorServer.awaitLogs { logs -> logs.any { "probe-warning" in it } })
        settleLogs()
        assertFalse(VendorServer.logs.any { "probe-info" in it })
    }

    @Test
    fun anEventQueuedOfflineReachesTheEventsUrlOnceConnected() {
        BridgeAPI().init(SdkHost.gameActivity(), ConfigModel("sandbox", SdkHost.KEY), SdkHost.callback)
        SdkHost.await("onInitialized")
        // Sent after init but before connectNetwork, so no network has been reported up yet; the
        // test expects it to reach the events endpoint only once that happens.
        AnalyticHandler.sendEvent(SdkAnalyticsEvent.EventCheckoutOpened("analytics-probe"), null)
        SdkHost.connectNetwork()
        assertTrue(VendorServer.awaitEvents { e -> e.any { field(it, "purchaseId") == "analytics-probe" } })
        val body = VendorServer.events.single { field(it, "purchaseId") == "analytics-probe" }
        assertEquals("checkout_opened", field(body, "eventName"))
        // The event must carry the session id the SDK holds after boot.
        assertEquals(ConfigManager.sessionInfoModel.sessionId!!, field(body, "sessionId"))
    }

    @Test
    fun theNetworkIsSeenAsConnectedBeforeAnyoneCollectsItsState() {
        // The observer is registered before the callback fires and nothing reads its state until
        // isConnected, which must still reflect the onAvailable from connectNetwork.
        val observer = NetworkObserver(SdkHost.app)
        SdkHost.connectNetwork()
        assertTrue(observer.isConnected())
        observer.unregister()
    }

    @Test
    fun storedCrashLogsAreSentOnTheNextBootAndCleared() {
        SdkHost.init()
        val crash = ConfigManager.crashHandler
        // An empty stack trace lets the stored crash text be just the exception's toString, which
        // is the first entry of sent below.
        crash.handleErrors(listOf(IllegalStateException("boom").apply { stackTrace = emptyArray() }))
        crash.unityPrefs.edit().putString(unityKey, "unity crash").commit()

        // Reset and init again act as the next launch: the crash file and Unity's preferences are
        // kept, because SdkHost.reset touches neither.
        SdkHost.reset()
        SdkHost.init()
        val sent = listOf("java.lang.IllegalStateException: boom", "unity crash")
        // Collects data.crashLogs from every log body that has it; mapNotNull skips bodies without
        // it.
        val crashLogs = { logs: List<String> ->
            logs.mapNotNull { Json.parseToJsonElement(it).jsonObject["data"]?.jsonObject?.get("crashLogs")?.jsonPrimitive?.content }
        }
        assertTrue(VendorServer.awaitLogs { crashLogs(it).containsAll(sent) })
        // The Unity log is sent only after the file is emptied; the preferences are cleared after it.
        assertEquals("", crash.crashFile.readText())
        SdkHost.waitUntil({ "The Unity crash log is still kept" }, 5000) { !crash.unityPrefs.contains(unityKey) }
    }
}
