package com.norvetro.shared.subscription

/**
 * Outcome of [SubscriptionParser.parse].
 */
sealed interface SubscriptionParseResult {
    /** Servers usable for a tunnel, in the body's order. */
    data class Servers(val servers: List<SubscriptionServer>) : SubscriptionParseResult

    /** Valid JSON with no usable server: the panel's placeholder (expired, disabled, over limit). */
    data class Stub(val message: String) : SubscriptionParseResult

    /** The body is not a subscription in the xray-JSON form. */
    data class Malformed(val details: String) : SubscriptionParseResult
}
