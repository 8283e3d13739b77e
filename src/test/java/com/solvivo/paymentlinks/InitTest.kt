package com.solvivo.paymentlinks

import com.solvivo.paymentlinks.config.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.VendorServer

@RunWith(RobolectricTestRunner::class)
class InitTest {
    @Before
    fun setUp() = SdkHost.reset()

    @Test
    fun initStoresTheBootResponse() {
        SdkHost.init()
        assertEquals("${VendorServer.SELF}/v1/purchase", ConfigManager.bootResponseDTO!!.paths.baseUrl + ConfigManager.bootResponseDTO!!.paths.getOrderPath)
    }
}
