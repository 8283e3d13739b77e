package com.solvivo.paymentlinks.serialization

import kotlinx.serialization.SerialInfo

/**
 * On a field encoded into URL path segments: whether its serial name goes in the path before its
 * value.
 */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
annotation class IncludeSerialName(val includeSerialName: Boolean)
