/*
 * Holds the screen's size in pixels, its density in dpi and an orientation label.
 */
package com.solvivo.paymentlinks.models

internal data class ScreenInfoModel(
    val screenWidthPixels: Int,
    val screenHeightPixels: Int,
    val screenDensityDpi: Int,
    val orientation: String,
)
