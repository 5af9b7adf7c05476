/*
 * Outcome of a subscription fetch: body with headers, or a failure message.
 */
package com.norvetro.shared.subscription

sealed interface FetchResult {
    data class Success(
        val body: String,
        val headers: Map<String, String>
    ) : FetchResult

    data class Failure(val message: String) : FetchResult
}
