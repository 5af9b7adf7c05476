/*
 * Holds the desktop client's UI-observable state and routes user actions to a subscription
 * coordinator and a tunnel controller. Compose state is written from coroutines on a
 * Main-dispatcher scope, so the UI recomposes when results arrive. Call start first: it restores
 * the selection and the stored subscription from the data directory, or takes a deep link instead.
 * Accepting a new URL clears the selection and starts a background refresh. Tunnel actions ask the
 * coordinator for a config before connecting.
 */
package com.norvetro.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norvetro.shared.subscription.Brand
import com.norvetro.shared.subscription.SubscriptionCoordinator
import com.norvetro.shared.subscription.SubscriptionState
import com.norvetro.shared.tunnel.TunnelState
import java.awt.Desktop
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Состояние десктоп-клиента: подписка, выбранный сервер и тоннель.
 *
 * Логика подписки живёт в [SubscriptionCoordinator]; этот класс несёт
 * состояние UI и водит тоннель и открытие ссылок.
 */
class AppModel {
    val brand: Brand = DesktopBrand.brand

    private val dataDir = DesktopPaths.dataDir
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later actions, and Main
     * keeps state writes on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val subscription = SubscriptionCoordinator(
        store = DesktopSubscriptionStore(dataDir),
        fetcher = DesktopSubscriptionClient(),
        selection = FileSelectionStore(dataDir),
        brand = brand,
        clientInfo = DesktopDeviceIdentity::clientInfo,
        nowEpochMillis = System::currentTimeMillis,
    )

    val tunnel = DesktopTunnelController(CoreHelper(dataDir, ::log), brand.name, scope)

    /** Текущее состояние тоннеля. */
    val tunnelState: TunnelState get() = tunnel.state

    var subscriptionState: SubscriptionState by mutableStateOf(SubscriptionState.None)
        private set

    var selectedRemarks: String? by mutableStateOf(null)
        private set

    /** Стартовое восстановление подписки с диска. */
    fun start(deepLink: String?) {
        selectedRemarks = subscription.selectedRemarks
        // An accepted deep link already starts a refresh, so returning here skips reading the
        // stored subscription. A rejected link falls through to the normal restore.
        if (deepLink != null && handleDeepLink(deepLink)) return
        subscriptionState = subscription.restore()
        // Подписка есть и её пора освежить — освежаем сразу.
        if (subscriptionState != SubscriptionState.None && subscription.isRefreshDue()) {
            refresh()
        }
    }

    /** Принимает deep link с подпиской; false, если ссылка не принята. */
    fun handleDeepLink(raw: String): Boolean {
        // A null result means the link was rejected, and the function returns false without
        // touching any state.
        subscription.acceptDeepLink(raw) ?: return false
        // The previous server choice is cleared so that no server from the earlier subscription
        // stays marked.
        selectedRemarks = null
        refresh()
        return true
    }

    fun submitManualUrl(raw: String): Boolean {
        subscription.acceptManualUrl(raw) ?: return false
        selectedRemarks = null
        refresh()
        return true
    }

    private fun refresh() {
        // Updating is set synchronously so the UI shows progress at once, and the coroutine
        // overwrites it with the refresh result.
        subscriptionState = SubscriptionState.Updating
        scope.launch { subscriptionState = subscription.refresh() }
    }

    fun toggle() {
        scope.launch {
            // Only Connected makes a press disconnect. Any other state, including Connecting, goes
            // on to connect.
            if (tunnel.state is TunnelState.Connected) {
                tunnel.disconnect()
                return@launch
            }
            val config = subscription.tunnelConfig()
            if (config == null) {
                // Without a config, the tunnel is put into a failed state with a message instead
                // of the press doing nothing.
                tunnel.fail("Подписка не добавлена")
                return@launch
            }
            tunnel.connect(config)
        }
    }

    /** Выбор сервера списка: запоминает его и, если тоннель уже бежит, пересоединяет на нём. */
    fun selectServer(remarks: String) {
        subscription.select(remarks)
        selectedRemarks = remarks
        // When the tunnel is idle, the choice is only saved and takes effect on the next connect.
        if (tunnel.state is TunnelState.Connected || tunnel.state is TunnelState.Connecting) {
            scope.launch {
                val config = subscription.tunnelConfig()
                if (config == null) {
                    tunnel.fail("Конфиг выбранного сервера не собрался")
                    return@launch
                }
                tunnel.reconnect(config)
            }
        }
    }

    /** Удаляет подписку целиком; тоннель при этом останавливается. */
    fun deleteSubscription() {
        scope.launch {
            // The tunnel is stopped before the subscription data is deleted, and the UI state is
            // reset last.
            tunnel.disconnect()
            subscription.delete()
            subscriptionState = SubscriptionState.None
            selectedRemarks = null
        }
    }

    fun openSite() = openUrl(brand.siteUrl)

    fun openUrl(url: String) {
        // A failure from getDesktop, a malformed URI or browse is logged instead of thrown.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
            .onFailure { log("ссылка $url: ${it.message}") }
    }

    /** Останавливает тоннель. */
    fun shutdown() = tunnel.shutdown()

    /** Дописывает строку с отметкой времени в app.log; ошибки записи глушатся. */
    fun log(message: String) {
        // Each call appends one line, and CREATE makes the file on the first write.
        runCatching {
            val line = "${LocalDateTime.now()} $message\n"
            Files.writeString(
                dataDir.resolve("app.log"),
                line,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND,
            )
        }
    }
}
