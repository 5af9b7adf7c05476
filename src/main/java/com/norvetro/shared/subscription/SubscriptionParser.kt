package com.norvetro.shared.subscription

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses the panel's xray-JSON subscription body: an array of complete xray client configs (an
 * object root counts as one), each naming itself in a string `remarks`.
 */
object SubscriptionParser {

    /** Outbound protocols that carry no traffic to a server. */
    private val NON_PROXY_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")

    /**
     * Never throws: unparseable JSON becomes Malformed. Servers wins if at least one proxy config
     * exists; otherwise Stub carries the placeholder names.
     */
    fun parse(body: String): SubscriptionParseResult {
        val root = try {
            Json.parseToJsonElement(body)
        } catch (e: Exception) {
            return SubscriptionParseResult.Malformed("не JSON: ${e.message}")
        }
        val configs = when (root) {
            is JsonArray -> root
            is JsonObject -> listOf(root)
            else -> return SubscriptionParseResult.Malformed("корень JSON не массив и не объект")
        }
        val servers = mutableListOf<SubscriptionServer>()
        val placeholders = mutableListOf<String>()
        for (config in configs) {
            // Non-object entries and entries without a string remarks are skipped and never become
            // placeholders, so a remarks of 7 vanishes silently.
            val obj = config as? JsonObject ?: continue
            val remarks = (obj["remarks"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue
            when {
                // Server lists key on remarks, so a repeated name keeps only its first config.
                !hasProxyOutbound(obj) -> placeholders += remarks
                // Only servers are checked for repeats: placeholder names may repeat in the stub
                // text, and a name first seen as a placeholder can still become a server.
                servers.none { it.remarks == remarks } -> servers += SubscriptionServer(remarks, obj.toString())
            }
        }
        // One usable server is enough for Servers, and any placeholders are then dropped.
        if (servers.isNotEmpty()) return SubscriptionParseResult.Servers(servers)
        return SubscriptionParseResult.Stub(
            placeholders.joinToString("\n").ifEmpty { "В подписке нет серверов" },
        )
    }

    /**
     * A missing or non-array outbounds, or one holding only freedom, blackhole, dns or loopback,
     * makes the config a placeholder. The protocol match is case-sensitive.
     */
    private fun hasProxyOutbound(config: JsonObject): Boolean =
        (config["outbounds"] as? JsonArray).orEmpty().any { outbound ->
            val protocol = ((outbound as? JsonObject)?.get("protocol") as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
            protocol != null && protocol !in NON_PROXY_PROTOCOLS
        }
}
