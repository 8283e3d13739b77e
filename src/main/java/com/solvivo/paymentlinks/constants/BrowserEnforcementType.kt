/*
 * String values for the internal and external browser enforcement modes.
 */
package com.solvivo.paymentlinks.constants

internal const val ENFORCEMENT_INTERNAL = "internal"
internal const val ENFORCEMENT_EXTERNAL = "external"
