package com.norvetro.shared.subscription

/**
 * The HTTP request for a subscription fetch: the panel's xray-JSON form of the stored URL and the
 * device headers.
 */
object SubscriptionRequest {

    /** The stored URL with "/json" appended; a URL already ending in "/json" stays as it is. */
    fun url(url: String): String =
        if (url.endsWith("/json", ignoreCase = true)) url else "$url/json"

    /**
     * Values pass through as given, and an empty hwid is still sent. For example, Acme, 2.0, Linux
     * 6.1 and the marker tv give "Acme/2.0 (Linux 6.1; tv)".
     */
    fun headers(brand: Brand, clientInfo: ClientInfo): Map<String, String> = mapOf(
        "User-Agent" to "${brand.name}/${clientInfo.appVersion} " +
            "(${clientInfo.os} ${clientInfo.osVersion}; ${brand.uaMarker})",
        "x-hwid" to clientInfo.hwid,
        "x-device-os" to clientInfo.os,
        "x-ver-os" to clientInfo.osVersion,
        "x-device-model" to clientInfo.model,
    )
}
