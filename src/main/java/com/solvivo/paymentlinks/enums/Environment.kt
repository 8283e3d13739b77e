package com.solvivo.paymentlinks.enums

/**
 * The environments a [com.solvivo.paymentlinks.models.ConfigModel] may name.
 */
enum class Environment(val value: String) {
    SANDBOX("sandbox"),
    STAGING("staging"),
    PRODUCTION("production"),
}
