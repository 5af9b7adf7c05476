package com.norvetro.shared.subscription

/**
 * Fetches a subscription URL with the given request headers.
 */
interface SubscriptionFetcher {
    /**
     * Callers treat a null result as no response.
     */
    suspend fun fetch(url: String, headers: Map<String, String>): FetchResult?
}
