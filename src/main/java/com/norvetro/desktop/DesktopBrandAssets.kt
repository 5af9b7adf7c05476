/*
 * Builds the desktop brand visuals and window icon from optional classpath resources. Every image
 * goes through image(), where a missing or undecodable file yields null so the caller falls back
 * to a default look.
 */
package com.norvetro.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.norvetro.shared.branding.BrandTheme
import com.norvetro.ui.BrandVisuals
import org.jetbrains.skia.Image

/**
 * Бренд-visuals десктопа из ресурсов дистрибутива (всё — optional: без файла — дефолтный вид).
 */
object DesktopBrandAssets {

    /**
     * The backdrop prefers background.jpg over background.png, the launch logo falls back to
     * logo.png, and a missing theme.json gives BrandTheme.NEUTRAL.
     */
    fun visuals(): BrandVisuals = BrandVisuals(
        theme = resourceText("/theme.json")?.let { BrandTheme.decode(it) } ?: BrandTheme.NEUTRAL,
        backdrop = image("/background.jpg") ?: image("/background.png"),
        logo = image("/logo.png"),
        launchLogo = image("/logo-launch.png") ?: image("/logo.png"),
    )

    /** Иконка окна (icon.png — общий бренд-ассет, не BrandVisuals). */
    fun windowIcon(): ImageBitmap? = image("/icon.png")

    private fun resourceText(path: String): String? =
        DesktopBrandAssets::class.java.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }

    /**
     * runCatching turns a Skia decode failure into null, so a corrupt image acts like an absent
     * one.
     */
    private fun image(path: String): ImageBitmap? = runCatching {
        DesktopBrandAssets::class.java.getResourceAsStream(path)?.use {
            Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()
        }
    }.getOrNull()
}
