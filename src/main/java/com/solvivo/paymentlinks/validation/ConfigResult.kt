/*
 * Sealed result of a check; ConfigSuccess is a stateless singleton for the passing case.
 */
package com.solvivo.paymentlinks.validation

/**
 * The outcome of a config or argument check: [ConfigSuccess] or [Failure].
 */
internal sealed class ConfigResult

internal data object ConfigSuccess : ConfigResult()
