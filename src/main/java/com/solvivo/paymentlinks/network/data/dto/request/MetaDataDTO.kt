/*
 * Describes the calling app and its engine as five required strings for a request.
 */
package com.solvivo.paymentlinks.network.data.dto.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except platform is serialized under a snake_case name, for example sdkV as
 * "sdk_version".
 */
@Serializable
data class MetaDataDTO (

    val platform: String,
    @SerialName("sdk_version")
    val sdkV:String,
    @SerialName("engine_name")
    val engineName:String,
    @SerialName("engine_version")
    val engineVersion:String,
    @SerialName("package_name")
    val packageName:String,
 )
