/*
 * Tests desktop pieces on their own: the Linux scheme-handler file that DeepLinkRegistration
 * writes, the subscription cache on disk, and the results of DesktopSubscriptionClient.fetch. The
 * registration test steers DeepLinkRegistration through the norvetro.launcher system property and
 * clears it afterwards. The fetch test takes its HTTP answers from a SubscriptionTestServer and
 * uses a freed loopback port for a connection that reaches nothing.
 */
package com.norvetro.desktop

import com.norvetro.shared.subscription.FetchResult
import com.norvetro.shared.subscription.SubscriptionSnapshot
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DesktopPartsTest {

    @Test
    fun `the scheme is registered on Linux for the launcher, and never for a bare java`() {
        val desktopFile = Paths.get(System.getenv("XDG_DATA_HOME"), "applications", "brandvpn-handler.desktop")
        Files.deleteIfExists(desktopFile)
        try {
            // A path to a java binary counts as a bare java, so no handler file may appear.
            System.setProperty("norvetro.launcher", "/usr/lib/jvm/bin/java")
            DeepLinkRegistration.ensure(DesktopBrand.brand) {}
            assertFalse(Files.exists(desktopFile))

            System.setProperty("norvetro.launcher", "/opt/Brand VPN/bin/BrandVPN")
            DeepLinkRegistration.ensure(DesktopBrand.brand) {}
            val entry = desktopFile.readText().lines()
            // The Exec path is quoted because it holds a space; %u is where the desktop entry
            // passes the link.
            assertTrue("Exec=\"/opt/Brand VPN/bin/BrandVPN\" %u" in entry)
            assertTrue("MimeType=x-scheme-handler/brandvpn;" in entry)
        } finally {
            System.clearProperty("norvetro.launcher")
        }
    }

    @Test
    fun `the subscription cache reads back, and a tampered one reads as empty`() {
        // A new temp directory under target keeps this store apart from the program's data
        // directory.
        val dir = Files.createTempDirectory(Paths.get("target"), "store-")
        val store = DesktopSubscriptionStore(dir)
        val snapshot = SubscriptionSnapshot("https://example.com/s", 5L, "[]", mapOf("a" to "b"))
        store.save(snapshot)
        assertEquals(snapshot, store.load())

        val blob = dir.resolve("subscription.bin")
        val bytes = blob.readBytes()
        // Changing only the last byte must make load return null rather than throw.
        bytes[bytes.size - 1] = (bytes.last() + 1).toByte()
        blob.writeBytes(bytes)
        assertNull(store.load())
        // Ten bytes, too short for a cache, also read as null.
        blob.writeBytes(ByteArray(10))
        assertNull(store.load())
    }

    @Test
    fun `a fetch that answers other than 200, or reaches nothing, is a failure`(): Unit = runBlocking {
        SubscriptionTestServer().use { server ->
            server.status = 404
            assertEquals(FetchResult.Failure("HTTP 404"), DesktopSubscriptionClient().fetch("${server.url}/x/json", emptyMap()))
            server.status = 200
            val ok = DesktopSubscriptionClient().fetch("${server.url}/x/json", mapOf("x-hwid" to "H"))
            assertIs<FetchResult.Success>(ok)
            assertEquals(server.body, ok.body)
            assertEquals("12", ok.headers["profile-update-interval"])
        }
        // Binds a free port and closes it at once, leaving a port that nothing listens on.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertIs<FetchResult.Failure>(DesktopSubscriptionClient().fetch("https://localhost:$closedPort/x", emptyMap()))
        // A string that is not a URL is a failure result too, not an exception.
        assertIs<FetchResult.Failure>(DesktopSubscriptionClient().fetch("not a url", emptyMap()))
    }
}
