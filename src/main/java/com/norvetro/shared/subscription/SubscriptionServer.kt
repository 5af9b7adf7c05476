package com.norvetro.shared.subscription

/**
 * One server of the subscription: its name ([remarks]) and its complete xray client config.
 */
data class SubscriptionServer(
    val remarks: String,
    val configJson: String,
)
