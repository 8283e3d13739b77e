/*
 * Builds and runs the order-status request, and offers helpers that read the boot and config
 * settings held by ConfigManager. fetchOrder turns the payload's serialized fields into URL path
 * segments and the metadata's fields into query parameters, then adds the JSON and checkout-token
 * headers. It hands the GET request and a GetOrderStatusCall to FlowRequestExecutor and returns
 * that executor's Flow. The Json instance and the HTTP client are created lazily on first use and
 * shared by everyone who uses this object. Most helpers assert that the boot response or config
 * model is loaded and throw a NullPointerException if it is not.
 */
package com.solvivo.paymentlinks.repository

import com.solvivo.paymentlinks.Logger
import com.solvivo.paymentlinks.config.ConfigManager
import com.solvivo.paymentlinks.http.FlowRequestExecutor
import com.solvivo.paymentlinks.http.HttpRequest
import com.solvivo.paymentlinks.http.RequestPolicy
import com.solvivo.paymentlinks.serialization.IncludeSerialName
import com.solvivo.paymentlinks.usecase.OrderLimits
import com.solvivo.paymentlinks.usecase.OrderOptions
import com.solvivo.paymentlinks.usecase.UseCaseData
import com.solvivo.paymentlinks.network.data.dto.request.ConfirmOrderRequestDTO
import com.solvivo.paymentlinks.network.data.dto.request.MetaDataDTO
import com.solvivo.paymentlinks.network.data.dto.response.ConnectionDTO
import com.solvivo.paymentlinks.network.data.dto.response.OrderValidationDTO
import java.net.URLEncoder
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object PaymentLinksRepoImpl : NetworkRequestFunctions {
    /**
     * Built on first access to value; fetchOrder uses it to encode the payload and metadata and to
     * re-serialize nested query values.
     */
    val json = lazy { Json(builderAction = JsonConfigurer) }
    /**
     * Created on first access to value; the post calls read it on every request they run.
     */
    val client = lazy(HttpExecutorFactory)

    fun getConnection(): ConnectionDTO? {
        return ConfigManager.bootResponseDTO?.settings?.network?.connection
    }

    /**
     * The token is the config model's checkoutPublicKey, and the !! throws if the model or key is
     * null, so config must be loaded before any request is built.
     */
    fun getHeaders(): Map<String, String> {
        return mapOf(
            "Content-Type" to "application/json",
            "X-Checkout-Token" to ConfigManager.configModel?.checkoutPublicKey!!,
        )
    }

    override fun fetchOrder(
        confirmOrderRequest: UseCaseData,
        pollWhile: OrderLimits,
        pollConsume: OrderOptions
    ): Flow<Any> {
        // Throws if the boot response is not loaded; the order path is appended straight to the
        // base URL with no separator added.
        val getOrderPath = ConfigManager.bootResponseDTO!!.paths.getOrderPath
        val baseUrl = "${ConfigManager.bootResponseDTO?.paths?.baseUrl}$getOrderPath"

        // Encode the payload's fields as URL path segments
        val payload = confirmOrderRequest.payload
        val payloadSerializer = ConfirmOrderRequestDTO.serializer()
        Logger.log(tag = "Json.encodeToPathSegments", message = "Encoding: $payload")
        val payloadElement = json.value.encodeToJsonElement(payloadSerializer, payload as ConfirmOrderRequestDTO)
        require(payloadElement is JsonObject)
        val descriptor = payloadSerializer.descriptor
        val segments =
            buildList {
                // Fields are visited in descriptor declaration order, so segment order follows the
                // DTO's property order.
                for (index in 0 until descriptor.elementsCount) {
                    val serialName = descriptor.getElementName(index)
                    val elementAnnotations = descriptor.getElementAnnotations(index)
                    val annotationsText = elementAnnotations.joinToString()
                    // A field without IncludeSerialName, or with it set to false, adds only its
                    // value.
                    val includeSerialName =
                        elementAnnotations.filterIsInstance<IncludeSerialName>().firstOrNull()?.includeSerialName
                            ?: false
                    // A field absent from the encoded object is treated like an explicit null and
                    // adds no segment.
                    val element = payloadElement[serialName] ?: JsonNull
                    if (element !is JsonNull) {
                        // An object or array field fails here with an IllegalStateException that
                        // names the field.
                        val primitive =
                            checkNotNull(element as? JsonPrimitive) {
                                "Path fields must be primitives for now ($serialName)"
                            }
                        val content = primitive.content
                        Logger.log(
                            tag = "Json.encodeToPathSegments",
                            message = "Serialized data - [serialName:$serialName, includeName:$includeSerialName" +
                                ", element:$element, elementAnnotations:$annotationsText, encodedValue:$content"
                        )
                        // With the flag set, the name comes before the value, e.g. a field id with
                        // value 42 gives the segments id and 42.
                        if (includeSerialName) {
                            // URLEncoder does form encoding and turns spaces into '+', while a
                            // literal '+' is already escaped to %2B, so the replace only affects
                            // spaces: "a b+c" becomes "a%20b%2Bc".
                            add(URLEncoder.encode(serialName, Charsets.UTF_8.name()).replace("+", "%20"))
                            add(URLEncoder.encode(content, Charsets.UTF_8.name()).replace("+", "%20"))
                        } else {
                            add(URLEncoder.encode(content, Charsets.UTF_8.name()).replace("+", "%20"))
                        }
                    }
                }
            }.toTypedArray()
        Logger.log(
            tag = "PaymentLinksRepoImpl.buildPathUrl",
            message = "Building path - [base:$baseUrl, segments:${segments.joinToString()}"
        )
        // With no non-null fields, the base URL is used as it is, with no trailing slash.
        val url = if (segments.isNotEmpty()) "$baseUrl/${segments.joinToString("/")}" else baseUrl

        // Encode the metadata's fields as query parameters
        val metaDataElement =
            json.value.encodeToJsonElement(MetaDataDTO.serializer().nullable, confirmOrderRequest.metaData)
        // Null metadata encodes as JsonNull and gives no query parameters.
        require(metaDataElement is JsonObject || metaDataElement is JsonNull) {
            "encodeToQueryMap expects an object root, was: ${metaDataElement::class.simpleName}"
        }
        // Keys keep their JSON names; a null field maps to a null value, a primitive to its raw
        // content without quotes, and an array or object to its JSON text, e.g. [1,2] becomes the
        // string "[1,2]".
        val queryParameters =
            (metaDataElement as? JsonObject).orEmpty().entries.associate { (key, value) ->
                key to
                    when (value) {
                        JsonNull -> null
                        is JsonPrimitive -> value.content
                        is JsonArray, is JsonObject -> json.value.encodeToString(JsonElement.serializer(), value)
                    }
            }
        val headers = getHeaders()
        val request =
            HttpRequest(
                method = "GET",
                url = url,
                headers = headers,
                queryParameters = queryParameters
            )
        val pollingCall = GetOrderStatusCall(confirmOrderRequest, pollWhile, pollConsume)

        return FlowRequestExecutor.execute(request, pollingCall)
    }

    /**
     * Version dots become dashes (2.0.0 gives 2-0-0), and any environment other than sandbox or
     * staging, including null, selects the production host.
     */
    fun buildConfigUrl(includeCheckoutKey: Boolean): String {
        val sdkVersion = "2.0.0".replace('.', '-')
        val baseUrl = ConfigManager.configModel?.environment.let {
            when (it) {
                "sandbox" -> "https://sdk-configurations.sandbox.vendor.example"
                "staging" -> "https://sdk-configurations.staging.vendor.example"
                else -> "https://sdk-configurations.prod.vendor.example"
            }
        }

        val path = "checkout/android/${sdkVersion}/config"
        val bootJsonSegment = "/boot.json"

        // When the key is included, it becomes a path segment just before /boot.json, and the !!
        // throws if the config model is null.
        return if (includeCheckoutKey) {
            "${baseUrl}/${path}/${ConfigManager.configModel!!.checkoutPublicKey}$bootJsonSegment"
        } else {
            "${baseUrl}/${path}$bootJsonSegment"
        }
    }

    /**
     * Throws a NullPointerException if the boot response has not been loaded.
     */
    fun getOrderValidation(): OrderValidationDTO {
        return ConfigManager.bootResponseDTO!!.settings.network.orderValidation
    }

    /**
     * Retry, rate and timeout are copied from the validation settings, and networkTimeout falls
     * back to 0 when the boot response has no connection settings.
     */
    fun createRequestPolicy(dto: OrderValidationDTO): RequestPolicy {
        val connection = getConnection()
        return RequestPolicy(
            retry = dto.retry,
            rate = dto.rate,
            timeout = dto.timeout,
            networkTimeout = connection?.networkTimeout ?: 0
        )
    }
}
