package com.norvetro.shared.subscription

/**
 * Нормализация того, что пользователь вводит или вставляет в **URL подписки**.
 */
object SubscriptionUrlInput {

    /**
     * Возвращает обычный HTTPS-URL, или `null`, если [raw] не является допустимой подпиской.
     * Принимает диплинк со схемой [scheme] (разбирается через [SubscriptionDeepLink]) и чистый
     * «https://…». Любой другой ввод (другая схема, голый хост, пустое поле) возвращает `null`.
     */
    fun parse(raw: String, scheme: String): String? {
        val input = raw.trim()
        if (input.isEmpty()) return null
        // A deep link wins before the https check, so its result skips the slash and /json
        // normalization.
        SubscriptionDeepLink.parse(input, scheme)?.let { return it }
        if (!input.startsWith("https://", ignoreCase = true)) return null
        // Завершающие «/» и суффикс «/json» отбрасываются.
        val trimmed = input.trimEnd('/')
        val normalized =
            if (trimmed.endsWith("/json", ignoreCase = true)) trimmed.dropLast("/json".length) else trimmed
        // Минимум: есть хотя бы один символ после "https://", и URL не содержит пробелов.
        return normalized.takeIf { it.length > "https://".length && it.none(Char::isWhitespace) }
    }
}
