/*
 * Defines the closed set of errors, each with a fixed message and a numeric code. Codes are
 * grouped by thousands: 1000s for boot, 2000s for invalid arguments, 3000s for the browser, 4000s
 * for charge and validation, 5000s for server and network, and 9999 for unknown. Errors that carry
 * a value are data classes that put the value into their message, so two instances with different
 * values compare unequal.
 */
package com.solvivo.paymentlinks.constants

/**
 * Errors reported to the host through [com.solvivo.paymentlinks.interfaces.ICheckoutPurchase].
 * Each carries a readable message and a numeric code that is also sent with logs and analytics.
 */
sealed class SdkError(val message: String, val code: Int) {
    /**
     * As a data object, each of these has a toString of its bare name, for example BootInProgress,
     * and that name is what the example's callback prints.
     */
    data object BootInitializationError : SdkError("SDK initialization failed", 1000)
    data object BootEnvironmentError : SdkError("Unknown environment in the configuration", 1001)
    data object BootTokenError : SdkError("Checkout public key is missing", 1002)
    data object BootInProgress : SdkError("SDK initialization is already in progress", 1003)
    data object BootConfigurationFile : SdkError("Could not load the configuration file", 1004)
    data object InvalidArgumentCustomerId : SdkError("Customer ID is missing", 2000)
    /**
     * The purchase id goes into the message as given; for example "abc" gives "Purchase ID is not
     * valid: abc" with code 2001.
     */
    data class InvalidArgumentPurchaseId(val purchaseId: String) :
        SdkError("Purchase ID is not valid: $purchaseId", 2001)
    data object InvalidArgumentParsedUrl : SdkError("Checkout URL is not valid", 2002)
    data object BrowserDisabledOrNotAvailable : SdkError("No browser is available to open the checkout", 3000)
    data object BrowserCouldNotBeOpened : SdkError("The checkout could not be opened", 3001)
    data object BrowserClosed : SdkError("The checkout was closed", 3002)
    data object ChargeFailed : SdkError("The charge failed", 4000)
    data object ChargeCanceled : SdkError("The payment was canceled", 4001)
    data object ValidationOrderTimeout : SdkError("Order validation timed out", 4002)
    data class PurchaseNotFound(val orderId: String) : SdkError("Purchase not found: $orderId", 4003)
    data class CustomerValidationFailed(val playerId: String) :
        SdkError("Customer validation failed: $playerId", 4004)
    data object ProjectValidationFailed : SdkError("Project validation failed", 4005)
    /**
     * For example, "sandbox" gives "Order does not belong to the sandbox environment" with code
     * 4006.
     */
    data class ValidateOrderEnvFailed(val environment: String) :
        SdkError("Order does not belong to the $environment environment", 4006)
    data class TokenValidationError(val token: String) : SdkError("Checkout token is not valid: $token", 4007)
    data object ServerError : SdkError("Server error", 5000)
    data object GeneralServerError : SdkError("General server error", 5001)
    data object ServiceUnavailable : SdkError("Service unavailable", 5002)
    data object NoInternetConnection : SdkError("No internet connection", 5003)
    data object UnknownError : SdkError("Unknown error", 9999)
}
