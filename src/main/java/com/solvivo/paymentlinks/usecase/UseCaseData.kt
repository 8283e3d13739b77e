/*
 * Carries an untyped payload, which each request function casts, plus optional metadata.
 */
package com.solvivo.paymentlinks.usecase

import com.solvivo.paymentlinks.network.data.dto.request.MetaDataDTO

internal data class UseCaseData(
    val payload: Any?,
    val metaData: MetaDataDTO?
)
