/*
 * Fetches a subscription URL with an HTTP GET on the IO dispatcher and reports every outcome as a
 * FetchResult instead of throwing. fetch builds the request from the caller's URL and headers,
 * sends it through the shared client, and turns only a 200 reply into Success.
 */
package com.norvetro.desktop

import com.norvetro.shared.subscription.FetchResult
import com.norvetro.shared.subscription.SubscriptionFetcher
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Десктопный фетчер подписки поверх `java.net.http.HttpClient` JDK; следует редиректам.
 */
class DesktopSubscriptionClient : SubscriptionFetcher {

    /**
     * One client per instance is reused by every fetch. The 15-second limit covers only
     * connecting, while the 30-second request timeout bounds the whole exchange.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    override suspend fun fetch(url: String, headers: Map<String, String>): FetchResult = withContext(Dispatchers.IO) {
        // A malformed URL or an illegal header makes the builder throw, and the early return
        // reports that as Failure before anything is sent.
        val request = runCatching {
            HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30)).apply {
                headers.forEach { (k, v) -> header(k, v) }
            }.GET().build()
        }.getOrElse { return@withContext FetchResult.Failure(it.message ?: "некорректный URL") }

        try {
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            // Any status other than exactly 200 fails, so a 204 yields Failure("HTTP 204").
            if (response.statusCode() != 200) {
                FetchResult.Failure("HTTP ${response.statusCode()}")
            } else {
                FetchResult.Success(
                    body = response.body(),
                    // JDK отдаёт каждое имя заголовка со всеми значениями — берём первое.
                    headers = response.headers().map().filterValues { it.isNotEmpty() }.mapValues { it.value.first() },
                )
            }
        } catch (t: Throwable) {
            // Timeouts and I/O errors end up here, with fallback text when the exception has no
            // message.
            FetchResult.Failure(t.message ?: "сеть недоступна")
        }
    }
}
