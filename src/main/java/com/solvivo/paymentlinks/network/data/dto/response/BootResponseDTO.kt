/*
 * Describes boot.json as nested serializable classes in which every field has a default, so a
 * missing section or key decodes to the defaults instead of failing.
 */
package com.solvivo.paymentlinks.network.data.dto.response

import kotlinx.serialization.Serializable

/**
 * The configuration file (boot.json) fetched when the SDK initialises.
 */
@Serializable
internal data class BootResponseDTO(
    val paths: PathsDTO = PathsDTO(),
    val settings: SettingsDTO = SettingsDTO(),
    val validations: ValidationsDTO = ValidationsDTO(),
)

/**
 * Groups the network, presentation and log settings; each falls back to its own defaults when
 * absent.
 */
@Serializable
internal data class SettingsDTO(
    val network: NetworkDTO = NetworkDTO(),
    val presentation: PresentationDTO = PresentationDTO(),
    val logs: LogsDTO = LogsDTO(),
)

/**
 * Holds the connection and order-validation settings, each defaulting independently.
 */
@Serializable
internal data class NetworkDTO(
    val connection: ConnectionDTO = ConnectionDTO(),
    val orderValidation: OrderValidationDTO = OrderValidationDTO(),
)

/**
 * Patterns that openCheckout's arguments must match; an empty list means the SDK's default.
 */
@Serializable
internal data class ValidationsDTO(
    val purchaseId: List<String> = emptyList(),
    val parsedUrl: List<String> = emptyList(),
)
