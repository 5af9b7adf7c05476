/*
 * Checks XrayConfigNormalizer, which rewrites a server's xray config before it reaches the core.
 * Geo matchers are removed from routing and DNS, and inbound auth is filled from the subscription
 * headers. A tun inbound is added when none exists, and the log level is set to warning.
 * normalized parses the output back to JSON, so tests compare structure, not text.
 */
package com.norvetro.shared.subscription

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class XrayConfigNormalizerTest {

    private fun normalized(config: String, headers: Map<String, String> = emptyMap()): JsonObject =
        Json.parseToJsonElement(XrayConfigNormalizer.normalize(config, headers)!!).jsonObject

    private fun JsonObject.strings(key: String) = getValue(key).jsonArray.map { it.jsonPrimitive.content }

    @Test
    fun `geo matchers are dropped from rules, and a rule that lost a matcher goes`() {
        val rules = normalized(
            """{"routing": {"domainStrategy": "AsIs", "rules": [
                {"ip": ["geoip:private", "GeoIP:cn", "ext:x.dat:y", "1.2.3.0/24"], "outboundTag": "direct"},
                {"ip": ["geoip:ru"], "outboundTag": "block"},
                {"domain": ["geosite:google", "example.com"], "outboundTag": "proxy"},
                {"domain": ["geosite:ads"], "port": "443", "outboundTag": "block"},
                {"outboundTag": "proxy"}
            ]}}""",
        ).getValue("routing").jsonObject.getValue("rules").jsonArray.map { it.jsonObject }

        // The geoip:ru rule and the geosite:ads rule lost their matchers and go, the latter
        // despite its port; the rule with no matchers at all stays.
        assertEquals(listOf("direct", "proxy", "proxy"), rules.map { it.getValue("outboundTag").jsonPrimitive.content })
        // geoip:private is expanded to PRIVATE_SUBNETS ahead of the kept CIDR; GeoIP:cn shows the
        // prefix matches in any case, and ext: entries go too.
        assertEquals(XrayConfigNormalizer.PRIVATE_SUBNETS + "1.2.3.0/24", rules[0].strings("ip"))
        assertEquals(listOf("example.com"), rules[1].strings("domain"))
    }

    @Test
    fun `geo entries are dropped from DNS hosts and servers`() {
        val dns = normalized(
            """{"dns": {"hosts": {"geosite:ads": "127.0.0.1", "GEOSITE:x": "1.1.1.1", "my.host": "10.0.0.1"},
                "servers": ["8.8.8.8", {"address": "1.1.1.1", "domains": ["geosite:cn", "full:a.com"],
                  "expectIPs": ["geoip:cn"]}]}}""",
        ).getValue("dns").jsonObject
        // Host keys that are geosite entries go, in any case.
        assertEquals(setOf("my.host"), dns.getValue("hosts").jsonObject.keys)
        val servers = dns.getValue("servers").jsonArray
        assertEquals("8.8.8.8", servers[0].jsonPrimitive.content)
        assertEquals(listOf("full:a.com"), servers[1].jsonObject.strings("domains"))
        // expectIPs, left empty by the removal, is removed as a key; a plain string server is kept
        // as it is.
        assertEquals(setOf("address", "domains"), servers[1].jsonObject.keys)
    }

    @Test
    fun `inbounds take auth from the headers, and one tun-in is appended with logging forced`() {
        val config = normalized(
            """{"log": {"loglevel": "debug"}, "inbounds": [
                {"tag": "socks", "protocol": "socks", "settings": {"udp": true, "auth": "noauth"}},
                {"tag": "http", "protocol": "http"}
            ]}""",
            mapOf("Socks-Auth-Username" to "u", "socks-auth-password" to "p", "http-auth-user" to "only-user"),
        )
        val inbounds = config.getValue("inbounds").jsonArray.map { it.jsonObject }
        assertEquals(listOf("socks", "http", "tun-in"), inbounds.map { it.getValue("tag").jsonPrimitive.content })
        // socks gets password auth with one account from the username and password headers,
        // matched in any case.
        assertEquals(
            Json.parseToJsonElement("""{"udp": true, "auth": "password", "accounts": [{"user": "u", "pass": "p"}]}"""),
            inbounds[0].getValue("settings"),
        )
        // The http inbound gains no settings from the lone http-auth-user header.
        assertEquals(setOf("tag", "protocol"), inbounds[1].keys)
        assertEquals("tun", inbounds[2].getValue("protocol").jsonPrimitive.content)
        // The debug level is replaced with warning.
        assertEquals(Json.parseToJsonElement("""{"loglevel": "warning"}"""), config.getValue("log"))

        // An existing tun inbound means no tun-in is added.
        val withTun = normalized("""{"inbounds": [{"tag": "mine", "protocol": "tun"}]}""")
        assertEquals(1, withTun.getValue("inbounds").jsonArray.size)
        val without = normalized("""{"outbounds": []}""")
        // Missing inbounds and log keys are added after the existing keys, in that order.
        assertEquals(listOf("outbounds", "inbounds", "log"), without.keys.toList())
        assertEquals(1, (without.getValue("inbounds") as JsonArray).size)
    }

    @Test
    fun `a config that is not a JSON object gives null`() {
        // A JSON array and broken text both give null.
        assertNull(XrayConfigNormalizer.normalize("[]", emptyMap()))
        assertNull(XrayConfigNormalizer.normalize("{broken", emptyMap()))
    }
}
