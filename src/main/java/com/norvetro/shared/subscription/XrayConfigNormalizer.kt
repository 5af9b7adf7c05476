package com.norvetro.shared.subscription

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Normalizes a subscription xray config JSON before it is handed to the xray-core engine.
 *
 * Geo matchers (`geosite:`, `geoip:`, `ext:`) are dropped from routing rules, DNS hosts and
 * DNS servers. The semantics that matter are preserved:
 *  - private/LAN targets are still matched (`geoip:private` -> explicit CIDRs),
 *  - rules that lost a matcher are removed, since a rule's matchers must all match.
 *
 * Additionally the inbounds are rewritten:
 *  - inbounds get password auth taken from the `<protocol>-auth` headers
 *    (`-user`/`-username`/`-login` + `-pass`/`-password`);
 *  - a TUN inbound tagged `tun-in` is appended if the config has none;
 *  - the config's own `log` section is dropped; logging is forced to "warning".
 */
object XrayConfigNormalizer {

    fun normalize(configJson: String, headers: Map<String, String>): String? {
        // Both unparseable text and valid JSON that is not an object, such as an array, yield null
        // rather than an exception.
        val config = ((try { Json.parseToJsonElement(configJson) } catch (e: Exception) { null })
            as? JsonObject) ?: return null
        return buildJsonObject {
            for ((key, value) in config) {
                when (key) {
                    "routing" -> put(key, normalizeRouting(value))
                    "dns" -> put(key, normalizeDns(value))
                    // The config's log section is dropped; logging is set below.
                    "log" -> Unit
                    "inbounds" -> put(key, normalizeInbounds(value, headers))
                    else -> put(key, value)
                }
            }
            // A config with no inbounds key still receives one, containing at least the appended
            // TUN inbound. Its key comes after the config's own keys in the output.
            if ("inbounds" !in config) put("inbounds", normalizeInbounds(JsonArray(emptyList()), headers))
            // Logging is forced to warning level.
            put("log", buildJsonObject { put("loglevel", "warning") })
        }.toString()
    }

    // MARK: - Routing

    private fun normalizeRouting(routing: JsonElement): JsonElement {
        if (routing !is JsonObject) return routing
        return buildJsonObject {
            for ((key, value) in routing) {
                if (key == "rules" && value is JsonArray) {
                    put(key, buildJsonArray { for (rule in value) normalizeRule(rule)?.let { add(it) } })
                } else {
                    put(key, value)
                }
            }
        }
    }

    private fun normalizeRule(rule: JsonElement): JsonElement? {
        if (rule !is JsonObject) return rule
        val cleaned = buildJsonObject {
            for ((key, value) in rule) {
                when (key) {
                    "ip" -> cleanIpList(value)?.let { put(key, it) }
                    "domain", "domains" -> cleanDomainList(value)?.let { put(key, it) }
                    else -> put(key, value)
                }
            }
        }
        // A matcher key counts as lost when it was present and filtering removed it. Rules with
        // no matcher keys at all pass through untouched.
        val lostMatcher = rule.keys.any { it in MATCHER_KEYS && it !in cleaned }
        // Without a dropped matcher the rule would match more than before (everything, or all
        // traffic on its port or inbound) — drop the rule.
        if (lostMatcher) return null
        return cleaned
    }

    private val MATCHER_KEYS =
        setOf("ip", "domain", "domains", "port", "sourcePort", "network", "source", "user", "inboundTag", "protocol", "attrs")

    // MARK: - DNS

    private fun normalizeDns(dns: JsonElement): JsonElement {
        if (dns !is JsonObject) return dns
        return buildJsonObject {
            for ((key, value) in dns) {
                when {
                    key == "hosts" && value is JsonObject -> {
                        // Host keys are compared case-insensitively, so "GeoSite:x" is removed as
                        // well.
                        val filtered = JsonObject(value.filterKeys { host ->
                            !host.startsWith("geosite:", ignoreCase = true) &&
                                !host.startsWith("geoip:", ignoreCase = true) &&
                                !host.startsWith("ext:", ignoreCase = true)
                        })
                        put(key, filtered)
                    }
                    key == "servers" && value is JsonArray ->
                        put(key, buildJsonArray { for (server in value) add(normalizeDnsServer(server)) })
                    else -> put(key, value)
                }
            }
        }
    }

    private fun normalizeDnsServer(server: JsonElement): JsonElement {
        if (server !is JsonObject) return server
        return buildJsonObject {
            for ((key, value) in server) {
                when (key) {
                    "domains" -> cleanDomainList(value)?.let { put(key, it) }
                    "expectIPs" -> cleanIpList(value)?.let { put(key, it) }
                    else -> put(key, value)
                }
            }
        }
    }

    /**
     * Returns null both for a non-array value and for a list emptied by filtering. Callers then
     * omit the key entirely, because an empty list must not stay behind as a matcher.
     */
    private fun cleanIpList(value: JsonElement): JsonArray? {
        if (value !is JsonArray) return null
        val cleaned = buildJsonArray {
            for (entry in value) {
                val str = (entry as? JsonPrimitive)?.takeIf { it.isString }?.content
                when {
                    // Non-string entries such as numbers or objects are kept as they are. Only
                    // string entries are inspected for geo prefixes.
                    str == null -> add(entry)
                    // This equality check must come before the generic "geoip:" prefix check, or
                    // private targets would be dropped instead of expanded. One "geoip:private"
                    // entry becomes all 19 PRIVATE_SUBNETS entries, so duplicates are possible if
                    // the list already held some of them.
                    str.equals("geoip:private", ignoreCase = true) -> {
                        for (cidr in PRIVATE_SUBNETS) add(JsonPrimitive(cidr))
                    }
                    str.startsWith("geoip:", ignoreCase = true) -> Unit // dropped
                    str.startsWith("ext:", ignoreCase = true) -> Unit // dropped
                    else -> add(entry)
                }
            }
        }
        return if (cleaned.isEmpty()) null else cleaned
    }

    /**
     * Same contract as cleanIpList. Here "geoip:" strings are kept, and only "geosite:" and "ext:"
     * entries are removed.
     */
    private fun cleanDomainList(value: JsonElement): JsonArray? {
        if (value !is JsonArray) return null
        val cleaned = buildJsonArray {
            for (entry in value) {
                val str = (entry as? JsonPrimitive)?.takeIf { it.isString }?.content
                if (str == null || (!str.startsWith("geosite:", ignoreCase = true) && !str.startsWith("ext:", ignoreCase = true))) {
                    add(entry)
                }
            }
        }
        return if (cleaned.isEmpty()) null else cleaned
    }

    // Standard non-routable / LAN / loopback ranges.
    val PRIVATE_SUBNETS = listOf(
        "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8",
        "169.254.0.0/16", "172.16.0.0/12", "192.0.0.0/24", "192.0.2.0/24",
        "192.88.99.0/24", "192.168.0.0/16", "198.18.0.0/15", "198.51.100.0/24",
        "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4", "255.255.255.255/32",
        "::1/128", "fc00::/7", "fe80::/10",
    )

    // MARK: - Inbounds

    private fun normalizeInbounds(inbounds: JsonElement, headers: Map<String, String>): JsonArray {
        // A non-array inbounds value is replaced, not preserved. The result then holds only the
        // TUN inbound.
        val list = (inbounds as? JsonArray)?.toMutableList() ?: mutableListOf()
        for (i in list.indices) {
            val inbound = list[i] as? JsonObject ?: continue
            val protocol = (inbound["protocol"] as? JsonPrimitive)?.content ?: continue
            // Inbounds whose protocol has no matching user and pass headers are left unchanged.
            val auth = authFromHeaders(headers, "$protocol-auth") ?: continue
            list[i] = withInboundAuth(inbound, auth)
        }
        // Append a TUN inbound if the config has none.
        if (list.none { (it as? JsonObject)?.get("protocol").jsonString() == "tun" }) {
            list.add(tunInbound())
        }
        return JsonArray(list)
    }

    /** (user, pass) from `<prefix>-user`/`-username`/`-login` + `-pass`/`-password`. */
    private fun authFromHeaders(headers: Map<String, String>, prefix: String): Pair<String, String>? {
        // Header names are lowercased before lookup. If two names differ only by case, one of them
        // silently wins.
        val lower = headers.mapKeys { it.key.lowercase() }
        fun value(vararg suffixes: String): String? =
            suffixes.firstNotNullOfOrNull { lower["$prefix-$it"] }
        val user = value("user", "username", "login")
        val pass = value("pass", "password")
        // Both parts must be present. A user without a pass, or the reverse, yields no auth at
        // all.
        return if (user != null && pass != null) user to pass else null
    }

    private fun withInboundAuth(inbound: JsonObject, auth: Pair<String, String>): JsonObject =
        buildJsonObject {
            // Every key except settings is copied in its original order. Settings is then rebuilt
            // last.
            for ((key, value) in inbound) if (key != "settings") put(key, value)
            put("settings", buildJsonObject {
                (inbound["settings"] as? JsonObject)?.forEach { (k, v) ->
                    if (k != "auth" && k != "accounts") put(k, v)
                }
                put("auth", "password")
                put(
                    "accounts",
                    buildJsonArray {
                        add(buildJsonObject {
                            put("user", auth.first)
                            put("pass", auth.second)
                        })
                    },
                )
            })
        }

    private fun tunInbound(): JsonObject = buildJsonObject {
        put("tag", "tun-in")
        // Port 0 is used because a TUN inbound takes traffic from the interface, not from a
        // listening socket.
        put("port", 0)
        put("protocol", "tun")
        put("settings", buildJsonObject {
            put("name", "utun10")
            put("mtu", 1500)
        })
        put("sniffing", buildJsonObject {
            put("enabled", true)
            put("destOverride", buildJsonArray { listOf("http", "tls", "quic").forEach { add(JsonPrimitive(it)) } })
            put("routeOnly", false)
        })
    }

    private fun JsonElement?.jsonString(): String? = (this as? JsonPrimitive)?.content
}
