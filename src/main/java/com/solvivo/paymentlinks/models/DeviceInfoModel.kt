/*
 * Groups the device's identifier, manufacturer, model, platform, platform version and screen
 * details in one value.
 */
package com.solvivo.paymentlinks.models

internal data class DeviceInfoModel(
    val deviceId: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val platform: String,
    val platformVersion: String,
    val screenInfoModel: ScreenInfoModel,
)
