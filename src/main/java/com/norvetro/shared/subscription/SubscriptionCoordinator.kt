/*
 * Ties the stored subscription snapshot, the network fetcher and the saved server choice together.
 * A deep link or typed URL replaces the snapshot and clears the choice. Refresh fetches the body,
 * stamps it with the current time and saves it. The cached body is parsed into a UI state, and
 * tunnelConfig reparses it to normalize the selected server's config with the saved headers.
 */
package com.norvetro.shared.subscription

class SubscriptionCoordinator(
    private val store: SubscriptionSnapshotStore,
    private val fetcher: SubscriptionFetcher,
    private val selection: SelectionStore,
    private val brand: Brand,
    private val clientInfo: () -> ClientInfo,
    private val nowEpochMillis: () -> Long,
) {
    val selectedRemarks: String?
        get() = selection.selectedRemarks

    fun select(remarks: String) {
        selection.selectedRemarks = remarks
    }

    fun selectedServer(servers: List<SubscriptionServer>): SubscriptionServer? {
        // Falls back to the first server when the saved remarks are null or match none; for
        // example, remarks "B" with servers [A, C] gives A, and an empty list gives null.
        return servers.firstOrNull { it.remarks == selection.selectedRemarks } ?: servers.firstOrNull()
    }

    fun tunnelConfig(): String? {
        val snapshot = store.load() ?: return null
        val body = snapshot.body ?: return null
        // A stub or malformed body yields no config, just like a missing snapshot.
        val servers = (SubscriptionParser.parse(body) as? SubscriptionParseResult.Servers)
            ?.servers
            ?: return null
        val server = selectedServer(servers) ?: return null
        return XrayConfigNormalizer.normalize(server.configJson, snapshot.headers)
    }

    /**
     * Returns the accepted URL, or null without touching the store when the input is rejected.
     */
    fun acceptDeepLink(raw: String): String? =
        SubscriptionDeepLink.parse(raw, brand.deepLinkScheme)?.also(::replaceSubscription)

    fun acceptManualUrl(raw: String): String? =
        SubscriptionUrlInput.parse(raw, brand.deepLinkScheme)?.also(::replaceSubscription)

    private fun replaceSubscription(url: String) {
        store.save(SubscriptionSnapshot(url = url))
        // Clearing the choice stops old remarks from matching a server in the new subscription.
        selection.selectedRemarks = null
    }

    fun delete() {
        store.clear()
        selection.selectedRemarks = null
    }

    fun restore(): SubscriptionState {
        val snapshot = store.load() ?: return SubscriptionState.None
        return snapshot.toState()
    }

    /**
     * False when nothing is stored; otherwise the snapshot decides, using the current time.
     */
    fun isRefreshDue(): Boolean =
        store.load()?.isRefreshDue(nowEpochMillis()) ?: false

    suspend fun refresh(): SubscriptionState {
        val snapshot = store.load() ?: return SubscriptionState.None
        return when (
            val result = fetcher.fetch(
                SubscriptionRequest.url(snapshot.url),
                SubscriptionRequest.headers(brand, clientInfo()),
            )
        ) {
            is FetchResult.Success -> {
                // copy keeps the URL, and the fetch time is taken after the response arrives.
                val refreshed = snapshot.copy(
                    fetchedAtEpochMillis = nowEpochMillis(),
                    body = result.body,
                    headers = result.headers,
                )
                store.save(refreshed)
                refreshed.toState()
            }
            is FetchResult.Failure -> if (snapshot.body != null) {
                snapshot.toState()
            } else {
                SubscriptionState.Error("Не удалось получить подписку: ${result.message}")
            }
            // No response: the stored state stays as it is.
            null -> snapshot.toState()
        }
    }

    private fun SubscriptionSnapshot.toState(): SubscriptionState {
        // A snapshot with no body, as right after a new URL is saved, maps to NotLoaded rather
        // than an error.
        val cachedBody = body ?: return SubscriptionState.NotLoaded
        return when (val parsed = SubscriptionParser.parse(cachedBody)) {
            is SubscriptionParseResult.Servers -> SubscriptionState.Ready(parsed.servers, info)
            is SubscriptionParseResult.Stub -> SubscriptionState.Error(parsed.message, info)
            is SubscriptionParseResult.Malformed -> SubscriptionState.Error(
                "Ответ подписки не разобран: ${parsed.details}",
                info,
            )
        }
    }
}
