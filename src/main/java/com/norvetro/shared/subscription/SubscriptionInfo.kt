package com.norvetro.shared.subscription

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Metadata parsed from `subscription-userinfo` (traffic/expiry) and `profile-title`
 * response headers.
 */
data class SubscriptionInfo(
    val uploadBytes: Long? = null,
    val downloadBytes: Long? = null,
    val totalBytes: Long? = null,
    /** Unix seconds; 0/absent = never. */
    val expireUnixSeconds: Long? = null,
    val profileTitle: String? = null,
    /** Free-text notice. */
    val announce: String? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
    val colorProfile: String? = null,
    /** Update interval in hours; defaults to 12. */
    val updateIntervalHours: Int = DEFAULT_UPDATE_INTERVAL_HOURS,
) {
    val usedBytes: Long? get() =
        if (uploadBytes == null && downloadBytes == null) null
        else (uploadBytes ?: 0) + (downloadBytes ?: 0)

    /** total == 0 or absent means unlimited. */
    val isUnlimitedTraffic: Boolean get() = (totalBytes ?: 0) == 0L

    /** Days until expiry, rounded up; 0 once expired. Null = unknown/never. */
    fun daysLeft(nowUnixSeconds: Long): Long? {
        val exp = expireUnixSeconds ?: return null
        // Zero or negative expiry means never expires, not already expired.
        if (exp <= 0) return null
        val remaining = exp - nowUnixSeconds
        return when {
            remaining <= 0 -> 0L
            else -> (remaining + SECONDS_PER_DAY - 1) / SECONDS_PER_DAY
        }
    }

    fun needsRenewal(nowUnixSeconds: Long): Boolean {
        // Expired subscriptions need renewal regardless of traffic.
        if (daysLeft(nowUnixSeconds) == 0L) return true
        val total = totalBytes ?: return false
        val used = usedBytes ?: return false
        // A total of zero means unlimited, so it never triggers renewal by usage.
        return total > 0 && used >= total
    }

    /** Renewal link: the given site URL, or null when it is blank. */
    fun renewUrl(siteUrl: String): String? {
        if (siteUrl.isBlank()) return null
        return siteUrl
    }

    companion object {
        const val DEFAULT_UPDATE_INTERVAL_HOURS = 12

        private const val SECONDS_PER_DAY = 86_400L

        fun fromHeaders(headers: Map<String, String>): SubscriptionInfo {
            // Header names are compared in lower case, so "Subscription-Userinfo" is found too.
            val h = headers.mapKeys { it.key.lowercase() }
            val userinfo = h["subscription-userinfo"].orEmpty()
                .split(';')
                .mapNotNull {
                    // Pairs without '=' or with a non-numeric value are dropped rather than
                    // failing the whole header.
                    val (k, v) = it.split('=', limit = 2)
                        .takeIf { p -> p.size == 2 } ?: return@mapNotNull null
                    k.trim() to (v.trim().toLongOrNull() ?: return@mapNotNull null)
                }
                .toMap()

            return SubscriptionInfo(
                uploadBytes = userinfo["upload"],
                downloadBytes = userinfo["download"],
                totalBytes = userinfo["total"],
                expireUnixSeconds = userinfo["expire"],
                profileTitle = h["profile-title"]?.base64Decode(),
                announce = h["announce"]?.base64Decode(),
                supportUrl = h["support-url"],
                webPageUrl = h["profile-web-page-url"],
                colorProfile = h["color-profile"],
                updateIntervalHours = h["profile-update-interval"]?.trim()?.toIntOrNull()
                    ?: DEFAULT_UPDATE_INTERVAL_HOURS,
            )
        }

        /**
         * Decodes header values such as `profile-title` and `announce`, with an optional
         * "base64:" prefix. Standard alphabet first, then URL-safe; padding is optional.
         * Returns the original value when neither decodes to valid UTF-8 text.
         */
        @OptIn(ExperimentalEncodingApi::class)
        private fun String.base64Decode(): String {
            val payload = removePrefix("base64:").trim()
            // The URL-safe alphabet is tried only after the standard one throws, so values using
            // '-' or '_' still decode.
            val decoded = runCatching {
                base64.decode(payload).decodeToString(throwOnInvalidSequence = true)
            }.getOrElse {
                runCatching { base64Url.decode(payload).decodeToString(throwOnInvalidSequence = true) }.getOrNull()
            }
            // Falling back to the raw value lets plain-text titles pass through unchanged, also
            // those that happen to be valid base64 but whose bytes are not UTF-8.
            return decoded ?: this
        }

        @OptIn(ExperimentalEncodingApi::class)
        private val base64 = Base64.Default.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)

        @OptIn(ExperimentalEncodingApi::class)
        private val base64Url = Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)
    }
}
