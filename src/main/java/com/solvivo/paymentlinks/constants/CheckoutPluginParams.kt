/*
 * Parameter keys for passing the purchase id, URL and browser mode to the checkout plugin.
 */
package com.solvivo.paymentlinks.constants

internal const val CHECKOUT_PLUGIN_PARAM_KEY_PURCHASE_ID = "plugin_param_purchase_id"
internal const val CHECKOUT_PLUGIN_PARAM_KEY_URL = "plugin_param_url"
internal const val CHECKOUT_PLUGIN_PARAM_KEY_BROWSER_MODE = "plugin_param_browser_mode"
