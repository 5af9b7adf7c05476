/*
 * Drives AppModel end to end against the program's data directory, a local HTTPS subscription
 * server and the core helper process. The tests cover fetch, restore, deep links, refresh, server
 * choice, connect and delete. Each test starts from an emptied data directory. Every model made
 * through started is shut down afterwards, along with the server. Fetches, reconnects and tunnel
 * changes are awaited with waitFor polling. Checks made straight after start or submitManualUrl
 * rely on the cached state being restored, and bad links being refused, before those calls return.
 */
package com.norvetro.desktop

import com.norvetro.shared.subscription.SubscriptionCoordinator
import com.norvetro.shared.subscription.SubscriptionParseResult
import com.norvetro.shared.subscription.SubscriptionParser
import com.norvetro.shared.subscription.SubscriptionSnapshot
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.subscription.XrayConfigNormalizer
import com.norvetro.shared.tunnel.TunnelState
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

/** The jobs as the program joins them: AppModel over the real store, fetcher and core helper. */
class AppModelTest {
    /**
     * The program's own data directory, shared with every test, which is why setUp empties it
     * first.
     */
    private val dataDir: Path = DesktopPaths.dataDir
    private val server = SubscriptionTestServer()
    /**
     * Every model a test starts, so tearDown can shut each one down.
     */
    private val models = mutableListOf<AppModel>()

    @BeforeTest
    fun setUp() {
        // Clears the cache, key, selection file and session folders left by an earlier test;
        // listFiles gives null when the directory does not exist yet, and then nothing is deleted.
        dataDir.toFile().listFiles()?.forEach { it.deleteRecursively() }
        // Connect needs this property; one test clears it to see the failure, and the next setUp
        // sets it again.
        System.setProperty("compose.application.resources.dir", Paths.get("stubs").toAbsolutePath().toString())
    }

    @AfterTest
    fun tearDown() {
        models.forEach { it.shutdown() }
        server.close()
    }

    /**
     * start runs on the new model before it is returned, with an optional deep link.
     */
    private fun started(deepLink: String? = null) = AppModel().also { models += it; it.start(deepLink) }

    private fun awaitReady(app: AppModel): SubscriptionState.Ready {
        waitFor("a ready subscription") { app.subscriptionState is SubscriptionState.Ready }
        return app.subscriptionState as SubscriptionState.Ready
    }

    /**
     * A model with the test server's two servers loaded; submitManualUrl returns true once the
     * link is accepted.
     */
    private fun readyModel() = started().also {
        assertTrue(it.submitManualUrl("${server.url}/sub"))
        awaitReady(it)
    }

    /** The config that the core helper stand-in was handed last. */
    private fun helperConfig() = Files.list(dataDir).use { dirs ->
        dirs.filter { it.name.startsWith("session-") }.findFirst().get().resolve("config.json")
    }.takeIf { it.exists() }?.let { Json.parseToJsonElement(it.readText()) }

    /**
     * The expected config for a server: the same parse and normalization applied to the server's
     * current body and headers, so comparisons don't depend on the normalizer's exact output.
     */
    private fun normalizedConfigOf(remarks: String) = Json.parseToJsonElement(
        XrayConfigNormalizer.normalize(
            (SubscriptionParser.parse(server.body) as SubscriptionParseResult.Servers).servers
                .single { it.remarks == remarks }.configJson,
            server.headers,
        )!!,
    )

    @Test
    fun `a pasted link is fetched with the device headers, shown, and restored after a restart`() {
        val app = started()
        // A plain-http link is refused at once and leaves the state at None, with no request made.
        assertFalse(app.submitManualUrl("http://localhost/sub"))
        assertEquals(SubscriptionState.None, app.subscriptionState)

        // The trailing slash and /json are stripped before /json is added again, which is why the
        // single recorded path is /sub/json.
        assertTrue(app.submitManualUrl("${server.url}/sub/json/"))
        val ready = awaitReady(app)
        assertEquals(listOf("Alpha", "Beta"), ready.servers.map { it.remarks })
        // 1073741824 is the total from the test server's subscription-userinfo header.
        assertEquals(1073741824L, ready.info.totalBytes)
        val (path, headers) = server.requests.single()
        assertEquals("/sub/json", path)
        val client = DesktopDeviceIdentity.clientInfo()
        // Header names are looked up in lower case because the test server records them that way.
        assertEquals("BrandVPN/1.0.0 (Linux ${client.osVersion}; dev)", headers["user-agent"])
        assertEquals(client.hwid, headers["x-hwid"])
        assertEquals(client.model, headers["x-device-model"])
        // The cache file must not hold a server name in readable form.
        assertFalse("Alpha" in dataDir.resolve("subscription.bin").readBytes().decodeToString())

        // A second model restores the same Ready state from the cache with no new request, since a
        // 12-hour snapshot is not yet due.
        val restarted = started()
        assertEquals(ready, restarted.subscriptionState)
        assertEquals(1, server.requests.size)
    }

    @Test
    fun `a deep link is taken at start and from a second start`() {
        // The link's target is the server URL plus /first, so it is fetched as /first/json.
        val app = started("brandvpn://add/${server.url}/first")
        awaitReady(app)
        assertEquals("/first/json", server.requests.single().first)

        // This listener acts as the running instance; forwardIfRunning from a second
        // SingleInstance on the same directory returns true when it hands the link over.
        val running = SingleInstance(dataDir)
        running.listen { app.handleDeepLink(it) }
        try {
            assertTrue(SingleInstance(dataDir).forwardIfRunning("brandvpn://add/${server.url}/second"))
            waitFor("the forwarded link's fetch") { server.requests.size == 2 }
            assertEquals("/second/json", server.requests.last().first)
            awaitReady(app)
        } finally {
            running.close()
        }
        // After close nothing listens, so forwarding returns false.
        assertFalse(SingleInstance(dataDir).forwardIfRunning("brandvpn://add/${server.url}/third"))
    }

    @Test
    fun `a due subscription is refreshed at start, and a failed refresh keeps the cached servers`() {
        val store = DesktopSubscriptionStore(dataDir)
        val hourAgo = System.currentTimeMillis() - 3_600_000
        fun stored(interval: String) = SubscriptionSnapshot(
            "${server.url}/sub", hourAgo, server.body, mapOf("profile-update-interval" to interval),
        )
        // With a 2-hour interval, a snapshot fetched an hour ago is not due: the state is Ready at
        // once and no request goes out.
        store.save(stored("2"))
        assertIs<SubscriptionState.Ready>(started().subscriptionState)
        assertTrue(server.requests.isEmpty())

        // A 1-hour interval makes the same snapshot due, so start refreshes; the 500 answer fails
        // and the cached Alpha and Beta stay.
        store.save(stored("1"))
        server.status = 500
        val failed = started()
        waitFor("the failed refresh") { server.requests.size == 1 }
        assertEquals(listOf("Alpha", "Beta"), awaitReady(failed).servers.map { it.remarks })

        server.status = 200
        // The fresh answer carries a 1-hour interval, so after this refresh the stored snapshot is
        // no longer due and the last start makes no third request.
        server.headers = mapOf("profile-update-interval" to "1")
        awaitReady(started())
        waitFor("the refresh") { server.requests.size == 2 }
        waitFor("the refreshed snapshot") { store.load()?.isRefreshDue(System.currentTimeMillis()) == false }
        assertIs<SubscriptionState.Ready>(started().subscriptionState)
        assertEquals(2, server.requests.size)
    }

    @Test
    fun `a picked server is remembered, and a vanished pick falls back to the first`() {
        readyModel().selectServer("Beta")
        assertEquals("Beta", started().selectedRemarks)
        assertTrue("selected_remarks=Beta" in dataDir.resolve("ui.properties").readText())

        // A saved pick that names no server in the cache.
        FileSelectionStore(dataDir).selectedRemarks = "Gone"
        val coordinator = SubscriptionCoordinator(
            store = DesktopSubscriptionStore(dataDir),
            fetcher = DesktopSubscriptionClient(),
            selection = FileSelectionStore(dataDir),
            brand = DesktopBrand.brand,
            clientInfo = DesktopDeviceIdentity::clientInfo,
            nowEpochMillis = System::currentTimeMillis,
        )
        // tunnelConfig falls back to the first server, Alpha.
        assertEquals(normalizedConfigOf("Alpha"), Json.parseToJsonElement(coordinator.tunnelConfig()!!))
    }

    @Test
    fun `connect hands the picked server's normalized config to the core helper, and a pick reconnects`() {
        val app = readyModel()
        app.toggle()
        waitFor("connected") { app.tunnelState == TunnelState.Connected }
        assertEquals(normalizedConfigOf("Alpha"), helperConfig())

        app.selectServer("Beta")
        // Selecting while connected must reconnect with Beta's config.
        waitFor("the reconnect") { helperConfig() == normalizedConfigOf("Beta") && app.tunnelState == TunnelState.Connected }

        app.toggle()
        waitFor("disconnected") { app.tunnelState == TunnelState.Disconnected }
    }

    @Test
    fun `a helper that died is started again on the next connect`() {
        val app = readyModel()
        app.toggle()
        waitFor("connected") { app.tunnelState == TunnelState.Connected }
        // Destroys the helper process, found as a descendant whose command line holds --serve, so
        // the watcher reports the failure.
        ProcessHandle.current().descendants()
            .filter { "--serve" in it.info().commandLine().orElse("") }.forEach { it.destroy() }
        waitFor("the watcher's failure") { app.tunnelState == TunnelState.Failed("Ядро остановилось") }

        // The next toggle must start a new helper rather than use the dead one.
        app.toggle()
        waitFor("the reconnect") { app.tunnelState == TunnelState.Connected }
    }

    @Test
    fun `connect without the resources folder fails with the helper's message`() {
        System.clearProperty("compose.application.resources.dir")
        val app = readyModel()
        app.toggle()
        waitFor("the failure") { app.tunnelState is TunnelState.Failed }
        assertEquals(TunnelState.Failed("Каталог ресурсов приложения не задан"), app.tunnelState)
    }

    @Test
    fun `delete stops the tunnel and removes the cache, its key and the pick`() {
        val app = readyModel()
        app.selectServer("Beta")
        app.toggle()
        waitFor("connected") { app.tunnelState == TunnelState.Connected }

        // Delete must stop the connected tunnel and clear the cache, its key file and the saved
        // pick together.
        app.deleteSubscription()
        waitFor("deleted") { app.subscriptionState == SubscriptionState.None }
        assertEquals(TunnelState.Disconnected, app.tunnelState)
        assertNull(app.selectedRemarks)
        assertFalse(dataDir.resolve("subscription.bin").exists())
        assertFalse(dataDir.resolve("subscription.key").exists())
        assertNull(FileSelectionStore(dataDir).selectedRemarks)
        assertEquals(SubscriptionState.None, started().subscriptionState)
    }
}
