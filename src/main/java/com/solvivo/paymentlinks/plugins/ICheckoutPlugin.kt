/*
 * Base class for the ways a checkout is shown. register copies the registry's callback. launch
 * remembers the CheckoutActivity, adds the plugin's observer to its lifecycle and then calls the
 * subclass's openCheckout. onDeepLinkReceived turns the return link into a DeeplinkOrderResponse
 * for that callback. register must run before any result is reported, because callback is lateinit
 * and reading it unset throws.
 */
package com.solvivo.paymentlinks.plugins

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import com.solvivo.paymentlinks.CheckoutActivity
import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.checkout.PluginRegistry
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.models.OrderResponseModel
import com.solvivo.paymentlinks.network.data.dto.response.OrderResponseDTO
import com.solvivo.paymentlinks.repository.PaymentLinksRepoImpl
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A way of showing the checkout page. [CheckoutActivity] launches the plugin of the resolved
 * browser mode and hands it the deep link the checkout page returns with.
 */
abstract class ICheckoutPlugin {
    abstract val tag: String
    abstract val type: String
    abstract val version: String

    /**
     * Observes the activity the plugin was launched from.
     */
    abstract val lifecycleObserver: DefaultLifecycleObserver

    /**
     * Set when the plugin is registered with the controller.
     */
    lateinit var callback: ICheckoutPluginCallback

    /**
     * Null until launch runs, so a link handled before then still reaches the callback but
     * finishes no activity.
     */
    private var activity: CheckoutActivity? = null

    abstract fun isCompatible(context: Context): Boolean

    abstract fun openCheckout(parent: CheckoutActivity, params: Bundle)

    /**
     * A subclass that overrides this must call it, or callback stays unset.
     */
    internal open fun register(registry: PluginRegistry) {
        callback = registry.callback
    }

    fun launch(activity: CheckoutActivity, params: Bundle) {
        this.activity = activity
        // Added before openCheckout so the observer sees the stop and resume caused by leaving for
        // the browser and coming back.
        activity.lifecycle.addObserver(lifecycleObserver)
        openCheckout(activity, params)
    }

    /**
     * Reads the checkout page's return link: its query holds the status (success, cancel or fail)
     * and the order's fields by name. A link that can't be read gives the status parse_error.
     * The result goes to [callback] and the checkout activity closes.
     */
    open fun onDeepLinkReceived(uri: Uri) {
        Logger.log(LogEvent.LogCheckoutDeeplinkReceived(uri.toString()))
        Logger.log(LogEvent.LogCheckoutDeeplinkParsing)
        val response = try {
            // Maps each parameter name to its value, with an empty string when a name has no
            // value; for a repeated name getQueryParameter gives the first value.
            val query = uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
            val status = requireNotNull(query["status"]) { "No status in $uri" }
            // Every value goes into the JSON object as a string and is decoded with the
            // repository's shared Json; a decode failure falls to the catch below.
            val order = PaymentLinksRepoImpl.json.value.decodeFromJsonElement(
                OrderResponseDTO.serializer(),
                JsonObject(query.mapValues { JsonPrimitive(it.value) }),
            )
            // purchaseId and sessionToken come straight from the query, empty when absent; for
            // example ?status=cancel&purchaseId=p1 gives status cancel and purchaseId p1.
            DeeplinkOrderResponse(status, OrderResponseModel(order, query["purchaseId"].orEmpty(), query["sessionToken"].orEmpty()))
                .also { Logger.log(LogEvent.LogCheckoutDeeplinkParsed(it)) }
        } catch (e: Exception) {
            Logger.log(LogEvent.LogCheckoutDeeplinkParseFail, error = e)
            // Any exception, a missing status included, ends here, so this method always hands the
            // callback a non-null response.
            DeeplinkOrderResponse("parse_error", OrderResponseModel(OrderResponseDTO(), "", ""))
        }
        // The result is reported before the activity finishes.
        callback.onCheckoutPluginTaskFinished(this, response)
        activity?.finish()
    }

    fun log(tag: String, message: String) {
        Logger.log(tag = tag, message = message)
    }
}
