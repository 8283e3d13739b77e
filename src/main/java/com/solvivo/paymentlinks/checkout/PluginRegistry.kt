package com.solvivo.paymentlinks.checkout

import com.solvivo.paymentlinks.plugins.ICheckoutPluginCallback

/**
 * What a plugin gets when it is registered: the callback its results go to.
 */
internal class PluginRegistry(val callback: ICheckoutPluginCallback = CheckoutPluginCallbackImpl())
