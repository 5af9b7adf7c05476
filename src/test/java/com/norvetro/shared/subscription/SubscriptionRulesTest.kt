/*
 * Checks the shared subscription rules with no network or disk. It covers link input and deep-link
 * parsing, the request URL and headers, and the body parser. It also covers info read from
 * headers, day and renewal arithmetic, and snapshot encoding and refresh timing.
 */
package com.norvetro.shared.subscription

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SubscriptionRulesTest {

    @Test
    fun `link input keeps https links and strips trailing slashes and json`() {
        // Whitespace, one /json and repeated trailing slashes go; the scheme's letter case is
        // kept.
        assertEquals("https://host/sub", SubscriptionUrlInput.parse("  https://host/sub/json/ ", "brandvpn"))
        assertEquals("HTTPS://host/sub", SubscriptionUrlInput.parse("HTTPS://host/sub///", "brandvpn"))
        assertEquals("https://host/sub", SubscriptionUrlInput.parse("brandvpn://add/https://host/sub", "brandvpn"))
        // Blank input, plain http, a missing scheme, an empty host, a space and a foreign scheme
        // are all refused.
        for (bad in listOf("", "   ", "http://host/sub", "host/sub", "https://", "https:///json", "https://a b", "other://add/https://h")) {
            assertNull(SubscriptionUrlInput.parse(bad, "brandvpn"), bad)
        }
    }

    @Test
    fun `deep links take the brand's scheme and a plain or percent-encoded https target`() {
        // The scheme matches in any case, and the trailing slash is dropped.
        assertEquals("https://host/x", SubscriptionDeepLink.parse(" BrandVPN://add/https://host/x/ ", "brandvpn"))
        assertEquals("https://host/п", SubscriptionDeepLink.parse("brandvpn://add/https%3A%2F%2Fhost%2F%D0%BF", "brandvpn"))
        // A broken escape at the end stays as written instead of failing the link.
        assertEquals("https://host/%2", SubscriptionDeepLink.parse("brandvpn://add/https%3A%2F%2Fhost%2F%2", "brandvpn"))
        assertNull(SubscriptionDeepLink.parse("othervpn://add/https://host/x", "brandvpn"))
        // The target must still be https after decoding.
        assertNull(SubscriptionDeepLink.parse("brandvpn://add/http%3A%2F%2Fhost", "brandvpn"))
        // Only the add action is taken.
        assertNull(SubscriptionDeepLink.parse("brandvpn://open/https://host/x", "brandvpn"))
    }

    @Test
    fun `the request asks for the json form with the device headers`() {
        assertEquals("https://host/s/json", SubscriptionRequest.url("https://host/s"))
        // The /json check ignores case, so nothing is appended here.
        assertEquals("https://host/s/JSON", SubscriptionRequest.url("https://host/s/JSON"))
        val headers = SubscriptionRequest.headers(
            Brand("Acme", "acme", "tv", ""),
            ClientInfo(os = "Linux", osVersion = "6.1", model = "PC", hwid = "HW", appVersion = "2.0"),
        )
        // User-Agent is name/version (os osVersion; uaMarker), here Acme/2.0 (Linux 6.1; tv).
        assertEquals(
            mapOf(
                "User-Agent" to "Acme/2.0 (Linux 6.1; tv)", "x-hwid" to "HW", "x-device-os" to "Linux",
                "x-ver-os" to "6.1", "x-device-model" to "PC",
            ),
            headers,
        )
    }

    @Test
    fun `the parser keeps proxy configs in order and drops placeholders and repeated remarks`() {
        // The first A counts because vless is a proxy even next to freedom. Expired has only
        // non-proxy outbounds and is a placeholder. The second A repeats a name, and the numeric
        // remarks, missing remarks and bare string are skipped.
        val body = """[
            {"remarks": "A", "outbounds": [{"protocol": "freedom"}, {"protocol": "vless"}]},
            {"remarks": "Expired", "outbounds": [{"protocol": "blackhole"}, {"protocol": "dns"}]},
            {"remarks": "B", "outbounds": [{"protocol": "vmess"}]},
            {"remarks": "A", "outbounds": [{"protocol": "trojan"}]},
            {"remarks": 7, "outbounds": [{"protocol": "vless"}]},
            {"outbounds": [{"protocol": "vless"}]},
            "text"
        ]"""
        val servers = assertIs<SubscriptionParseResult.Servers>(SubscriptionParser.parse(body)).servers
        assertEquals(listOf("A", "B"), servers.map { it.remarks })
        assertTrue("vless" in servers[0].configJson)
        // The kept A is the first config, with vless, not the later trojan one.
        assertFalse("trojan" in servers[0].configJson)

        // An object root is read as a single config.
        val single = SubscriptionParser.parse("""{"remarks": "Solo", "outbounds": [{"protocol": "shadowsocks"}]}""")
        assertEquals(listOf("Solo"), assertIs<SubscriptionParseResult.Servers>(single).servers.map { it.remarks })
    }

    @Test
    fun `a body with no server is a stub, and a body that is not a subscription is malformed`() {
        val stub = """[{"remarks": "Подписка истекла", "outbounds": [{"protocol": "blackhole"}]},
            {"remarks": "Продлите на сайте", "outbounds": []}]"""
        // Placeholder remarks are joined with newlines; an empty outbounds list also makes a
        // placeholder.
        assertEquals(SubscriptionParseResult.Stub("Подписка истекла\nПродлите на сайте"), SubscriptionParser.parse(stub))
        // With no configs at all, the stub carries the fixed default message.
        assertEquals(SubscriptionParseResult.Stub("В подписке нет серверов"), SubscriptionParser.parse("[]"))
        assertIs<SubscriptionParseResult.Malformed>(SubscriptionParser.parse("vless://abc"))
        // A JSON number root is malformed, as is text that is not JSON.
        assertIs<SubscriptionParseResult.Malformed>(SubscriptionParser.parse("42"))
    }

    @Test
    fun `info is read from headers of any case, with base64 titles and bad pairs dropped`() {
        // Header names match in any case. upload=abc and the junk pair are dropped, and spaces
        // around total are trimmed. The unreadable update interval falls back to the default.
        val info = SubscriptionInfo.fromHeaders(
            mapOf(
                "Subscription-Userinfo" to "upload=abc; download=300; junk; total = 1000 ; expire=86400",
                "Profile-Title" to "base64:0JTQtdC80L4=",
                "announce" to "plain notice",
                "profile-update-interval" to "x",
            ),
        )
        assertNull(info.uploadBytes)
        assertEquals(300L, info.usedBytes)
        assertEquals(1000L, info.totalBytes)
        assertEquals("Демо", info.profileTitle)
        assertEquals("plain notice", info.announce)
        assertEquals(SubscriptionInfo.DEFAULT_UPDATE_INTERVAL_HOURS, info.updateIntervalHours)
        assertNull(SubscriptionInfo.fromHeaders(emptyMap()).usedBytes)
    }

    @Test
    fun `days left round up, and renewal is due once expired or out of traffic`() {
        val info = SubscriptionInfo(expireUnixSeconds = 10 * 86_400L)
        // daysLeft rounds up: at 0 it is 10, one second before expiry still 1, and at expiry 0.
        assertEquals(10L, info.daysLeft(0))
        assertEquals(1L, info.daysLeft(10 * 86_400L - 1))
        assertEquals(0L, info.daysLeft(10 * 86_400L))
        // expire 0 means no expiry, so there is no day count.
        assertNull(SubscriptionInfo(expireUnixSeconds = 0).daysLeft(5))
        assertFalse(info.needsRenewal(0))
        assertTrue(info.needsRenewal(11 * 86_400L))
        // Traffic is spent once download reaches total; a total of 0 never triggers renewal.
        assertTrue(SubscriptionInfo(downloadBytes = 10, totalBytes = 10).needsRenewal(0))
        assertFalse(SubscriptionInfo(downloadBytes = 10, totalBytes = 0).needsRenewal(0))
        assertFalse(SubscriptionInfo(downloadBytes = 9, totalBytes = 10).needsRenewal(0))
    }

    @Test
    fun `a snapshot survives encode and decode, and broken forms decode to null`() {
        val snapshot = SubscriptionSnapshot("https://h/s", 1_000L, "[]", mapOf("profile-update-interval" to "1"))
        assertEquals(snapshot, SubscriptionSnapshot.decode(snapshot.encode()))
        // A snapshot with only a URL round-trips as well.
        assertEquals(SubscriptionSnapshot("https://h/s"), SubscriptionSnapshot.decode(SubscriptionSnapshot("https://h/s").encode()))
        for (broken in listOf("{}", "[]", "not json", """{"url": 5}""")) assertNull(SubscriptionSnapshot.decode(broken), broken)
        // A non-integer fetchedAt decodes with that field null instead of failing the whole
        // snapshot.
        assertNull(SubscriptionSnapshot.decode("""{"url": "u", "fetchedAt": 1.5}""")?.fetchedAtEpochMillis)

        // With a 1-hour interval, refresh is due at exactly fetchedAt + 3,600,000 ms and not a
        // millisecond before.
        assertFalse(snapshot.isRefreshDue(1_000L + 3_599_999))
        assertTrue(snapshot.isRefreshDue(1_000L + 3_600_000))
        // A snapshot that was never fetched is due at once.
        assertTrue(SubscriptionSnapshot("https://h/s").isRefreshDue(0))
    }
}
