/*
 * Provides a local HTTPS subscription endpoint whose answer tests change between requests, plus
 * waitFor for polling background work. The first server created builds the TLS context lazily.
 * keytool makes a PKCS12 key pair under target, and that store serves as both key and trust
 * material. The context is then set as the JVM default, so clients using the default context trust
 * the server. Each request is recorded before the answer is written, so tests can wait on the
 * request count.
 */
package com.norvetro.desktop

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Test helper: a subscription server on localhost inside the test JVM. It serves [body] and
 * [headers] with [status] over HTTPS with a certificate for localhost that the default SSLContext
 * trusts, and records each request's path and headers (names in lower case).
 */
class SubscriptionTestServer : AutoCloseable {
    /**
     * Volatile because tests change these while the server's handler thread reads them.
     */
    @Volatile var status = 200
    @Volatile var body = DEMO_BODY
    @Volatile var headers = DEMO_HEADERS
    /**
     * Copy-on-write so tests can read the list while the handler thread appends.
     */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    /**
     * Port 0 picks a free port; the backlog 0 asks for the system default.
     */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/") { exchange ->
            requests += exchange.requestURI.path to
                exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.first() }
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = body.encodeToByteArray()
            // -1 tells HttpServer there is no response body; otherwise the exact length is
            // declared before writing.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /**
     * Uses the host name localhost, which the certificate's SAN covers.
     */
    val url: String get() = "https://localhost:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** Two servers and a placeholder, in the panel's xray-JSON form. */
        val DEMO_BODY = """[
            {"remarks": "Alpha", "inbounds": [],
             "outbounds": [{"protocol": "vless", "settings": {"vnext": [{"address": "a.example.com"}]}}],
             "routing": {"rules": [{"ip": ["geoip:private"], "outboundTag": "direct"}]}},
            {"remarks": "Beta", "inbounds": [], "outbounds": [{"protocol": "trojan"}]},
            {"remarks": "Info", "outbounds": [{"protocol": "blackhole"}]}
        ]"""

        val DEMO_HEADERS = mapOf(
            "subscription-userinfo" to "upload=1048576; download=4194304; total=1073741824; expire=0",
            "profile-update-interval" to "12",
        )

        // One password for both the store and the key entry.
        private val PASSWORD = "changeit".toCharArray()

        /** A localhost key pair made with keytool, installed as the default SSLContext. */
        val tls: SSLContext by lazy {
            val store = Paths.get("target", "test-tls.p12")
            // An old store is removed first, since keytool will not add an alias that already
            // exists.
            Files.deleteIfExists(store)
            val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()
            val exit = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30",
                "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
            ).inheritIO().start().waitFor()
            check(exit == 0) { "keytool failed: $exit" }
            val keys = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(store).use { load(it, PASSWORD) } }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, PASSWORD) }.keyManagers
            // The same store is the trust store, so the certificate trusts itself.
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(keys) }.trustManagers
            // setDefault makes later clients that use the default SSLContext accept this
            // certificate.
            SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
                .also { SSLContext.setDefault(it) }
        }
    }
}

/** Polls [condition] until it holds; fails after [timeoutMs]. */
fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The deadline is checked only after the condition fails, so a condition that already
        // holds returns at once; otherwise it polls every 20 ms.
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
