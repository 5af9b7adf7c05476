/*
 * Reads /brand.properties from the classpath once, on first use of the object, and exposes the
 * build's Brand, application id and version, each with a built-in default.
 */
package com.norvetro.desktop

import com.norvetro.shared.subscription.Brand
import java.util.Properties

/** Brand сборки десктопа (из brand.properties дистрибутива). ОДНА сборка = один бренд. */
object DesktopBrand {

    private val props: Properties = Properties().apply {
        // A missing resource leaves props empty, so every getProperty below returns its default
        // instead of failing.
        DesktopBrand::class.java.getResourceAsStream("/brand.properties")?.use { load(it) }
    }

    val brand: Brand = Brand(
        name = props.getProperty("brand.name", "BrandVPN"),
        deepLinkScheme = props.getProperty("deeplink.scheme", "brandvpn"),
        uaMarker = props.getProperty("ua.marker", "dev"),
        siteUrl = props.getProperty("site.url", ""),
    )

    /** Пакет бренд-клиента (`application.id`). */
    val applicationId: String = props.getProperty("application.id", "com.example.brand")

    /** Версия сборки (`app.version`). */
    val appVersion: String = props.getProperty("app.version", "0")
}
