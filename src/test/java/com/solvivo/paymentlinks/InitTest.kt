/*
 * Drives the SDK's init through BridgeAPI against the local vendor server. Each test then checks
 * which boot.json paths were fetched, the order URL kept from the answer, the plugins the checkout
 * controller holds, and the one callback each attempt answers. Every test starts from
 * SdkHost.reset, so the server holds only the default document and one for SdkHost.KEY, and
 * nothing is recorded yet. The boot paths read from VendorServer.requests show the lookup order:
 * the keyed document first, then the unkeyed one only when the keyed one was not found.
 */
package com.solvivo.paymentlinks

import com.solvivo.paymentlinks.checkout.CheckoutController
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.interfaces.ICheckoutPurchase
import com.solvivo.paymentlinks.models.ConfigModel
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.VendorServer

@RunWith(RobolectricTestRunner::class)
class InitTest {
    /**
     * Path of the document held for SdkHost.KEY; the server reads the segment between BOOT_PATH
     * and /boot.json as the key.
     */
    private val keyed = "${VendorServer.BOOT_PATH}/${SdkHost.KEY}/boot.json"
    private val unkeyed = "${VendorServer.BOOT_PATH}/boot.json"

    @Before
    fun setUp() = SdkHost.reset()

    private fun bootPaths() = VendorServer.requests.map { it.path }.filter { it.endsWith("/boot.json") }
    /**
     * Joins baseUrl and getOrderPath from the boot answer the SDK kept; the !! fails the test with
     * a NullPointerException when no boot answer was stored.
     */
    private fun orderUrl() = ConfigManager.bootResponseDTO!!.paths.let { it.baseUrl + it.getOrderPath }

    @Test
    fun initStoresTheBootResponseAndRegistersThePlugins() {
        // Changing only the keyed document's order path proves the SDK used that document, because
        // the order URL must end in it.
        VendorServer.edit(SdkHost.KEY) { getOrderPath = "/v1/keyed" }
        SdkHost.init()
        assertEquals(listOf("onInitialized"), SdkHost.answers)
        assertEquals(listOf(keyed), bootPaths())
        assertEquals("${VendorServer.SELF}/v1/keyed", orderUrl())
        assertEquals(listOf("plugin_session_init", "plugin_checkout_chrome_tab"),
            CheckoutController.instance!!.plugins.map { it.type })
    }

    @Test
    fun anUnknownKeyFallsBackToTheUnkeyedDocument() {
        VendorServer.removeKey(SdkHost.KEY)
        VendorServer.edit(null) { getOrderPath = "/v1/default" }
        SdkHost.init()
        // Two fetches, keyed then unkeyed: for a removed key the server answers 404, and the SDK
        // then asks for the default document.
        assertEquals(listOf(keyed, unkeyed), bootPaths())
        assertEquals("${VendorServer.SELF}/v1/default", orderUrl())
    }

    @Test
    fun noDocumentAnswersBootConfigurationFile() {
        VendorServer.removeKey(SdkHost.KEY)
        VendorServer.removeDefaultDoc()
        // Calls BridgeAPI directly because SdkHost.init waits for onInitialized and would fail the
        // test after its timeout.
        BridgeAPI().init(SdkHost.gameActivity(), ConfigModel("sandbox", SdkHost.KEY), SdkHost.callback)
        assertEquals("onInitializeFailed:BootConfigurationFile", SdkHost.await("onInitializeFailed"))
        assertEquals(listOf(keyed, unkeyed), bootPaths())
    }

    @Test
    fun aBadConfigOrASecondInitAnswersItsError() {
        val activity = SdkHost.gameActivity()
        for ((config, error) in listOf(
            ConfigModel("moon", SdkHost.KEY) to "BootEnvironmentError",
            ConfigModel("sandbox", " ") to "BootTokenError",
        )) {
            SdkHost.answers.clear()
            BridgeAPI().init(activity, config, SdkHost.callback)
            assertEquals(listOf("onInitializeFailed:$error"), SdkHost.answers)
            // A failed validation leaves `started` set (SdkBootLambda); the host starts afresh.
            CheckoutController.started.set(false)
        }
        // Neither rejected config reached the server, since no boot path was requested.
        assertEquals(emptyList<String>(), bootPaths())

        // The first boot holds in onInitialized, so it is still running when the second init comes.
        SdkHost.answers.clear()
        val gate = CountDownLatch(1)
        val first = object : ICheckoutPurchase by SdkHost.callback {
            override fun onInitialized() { gate.await(); SdkHost.callback.onInitialized() }
        }
        BridgeAPI().init(activity, ConfigModel("sandbox", SdkHost.KEY), first)
        BridgeAPI().init(activity, ConfigModel("sandbox", SdkHost.KEY), SdkHost.callback)
        // Releasing the latch lets the first boot answer, so its onInitialized is recorded after
        // the second init's immediate BootInProgress failure.
        gate.countDown()
        SdkHost.await("onInitialized")
        assertEquals(listOf("onInitializeFailed:BootInProgress", "onInitialized"), SdkHost.answers)
        // Only the first init fetched boot.json; the refused second init sent nothing.
        assertEquals(listOf(keyed), bootPaths())
    }
}
