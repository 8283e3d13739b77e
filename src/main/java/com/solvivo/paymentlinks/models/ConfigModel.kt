package com.solvivo.paymentlinks.models

import kotlinx.serialization.Serializable

/**
 * The host's SDK configuration: the environment name (see Environment) and the checkout public key.
 */
@Serializable
data class ConfigModel(
    val environment: String,
    val checkoutPublicKey: String,
)
