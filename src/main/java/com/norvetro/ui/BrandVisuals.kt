/*
 * Bundles a brand theme with optional backdrop, logo and launch-logo images; NEUTRAL pairs the
 * neutral theme with all three images null.
 */
package com.norvetro.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

import com.norvetro.shared.branding.BrandTheme

data class BrandVisuals(
    val theme: BrandTheme,
    val backdrop: ImageBitmap? = null,
    val logo: ImageBitmap? = null,
    val launchLogo: ImageBitmap? = null,
) {
    companion object {
        val NEUTRAL = BrandVisuals(theme = BrandTheme.NEUTRAL)
    }
}

/**
 * Reads the Long as packed ARGB bits, so 0xFF000000 gives opaque black.
 */
fun Long.toColor(): Color = Color(this)
