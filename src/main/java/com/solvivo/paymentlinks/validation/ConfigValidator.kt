/*
 * Checks a ConfigModel before boot and returns a Failure with a log event for the first problem
 * found, or ConfigSuccess. The environment string must equal the value of some Environment entry,
 * and the public key is checked only after that passes.
 */
package com.solvivo.paymentlinks.validation

import com.solvivo.paymentlinks.enums.Environment
import com.solvivo.paymentlinks.constants.LogEvent
import com.solvivo.paymentlinks.constants.SdkError
import com.solvivo.paymentlinks.models.ConfigModel
import com.solvivo.paymentlinks.models.InternalSdkError

internal abstract class ConfigValidator {

    internal companion object {

        fun validate(configModel: ConfigModel): ConfigResult {

            val environment = configModel.environment
            if (Environment.entries.none { it.value == environment }) {
                val sdkError = SdkError.BootEnvironmentError
                return Failure(
                    logEvent = LogEvent.LogBootConfigFail(configModel, sdkError.message),
                    error = InternalSdkError(sdkError)
                )
            }
            // isBlank rejects both an empty key and a whitespace-only one such as "  ".
            if (configModel.checkoutPublicKey.isBlank()) {
                val sdkError = SdkError.BootTokenError
                return Failure(
                    logEvent = LogEvent.LogBootConfigFail(configModel, sdkError.message),
                    error = InternalSdkError(sdkError)
                )
            }
            return ConfigSuccess
        }
    }
}
