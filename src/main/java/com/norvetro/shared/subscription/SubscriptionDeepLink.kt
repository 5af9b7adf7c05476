package com.norvetro.shared.subscription

object SubscriptionDeepLink {
    /** Parse `<scheme>://add/<url>` into an `https://` subscription URL; null if it isn't one. */
    fun parse(raw: String, scheme: String): String? {
        val prefix = "$scheme://add/"
        val trimmed = raw.trim()
        if (!trimmed.startsWith(prefix, ignoreCase = true)) return null

        var url = raw.trim().substring(prefix.length)
        if (!url.startsWith("https://", ignoreCase = true)) {
            // A percent-encoded target such as "https%3A%2F%2Fhost" only passes the https check
            // after decoding.
            url = percentDecode(url)
        }
        if (!url.startsWith("https://", ignoreCase = true)) return null
        return url.trimEnd('/')
    }

    // Decodes %XX escapes as UTF-8 bytes; any other character is kept as is.
    private fun percentDecode(encoded: String): String {
        val bytes = ArrayList<Byte>(encoded.length)
        var i = 0
        while (i < encoded.length) {
            val c = encoded[i]
            // A '%' with fewer than two characters after it is kept literally.
            if (c == '%' && i + 2 < encoded.length) {
                val hex = encoded.substring(i + 1, i + 3).toIntOrNull(16)
                if (hex != null) {
                    bytes.add(hex.toByte())
                    i += 3
                    continue
                }
            }
            for (b in c.toString().encodeToByteArray()) bytes.add(b)
            i++
        }
        return bytes.toByteArray().decodeToString()
    }
}
