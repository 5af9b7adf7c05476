package com.norvetro.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.norvetro.shared.tunnel.TunnelState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Контроллер туннеля на десктопе, управляющий ядром через [CoreHelper]. Экспонирует
 * общий [TunnelState].
 *
 * Помощник поднимается при каждом [connect] через `ensureRunning`. Наблюдение за ядром
 * запускается в переданном [CoroutineScope].
 */
class DesktopTunnelController(
    private val helper: CoreHelper,
    private val adapterName: String,
    private val scope: CoroutineScope,
) {
    var state: TunnelState by mutableStateOf<TunnelState>(TunnelState.Disconnected)
        private set

    private var watch: Job? = null

    /** Поднять туннель по готовому клиентскому конфигу. При сбое переходит в [TunnelState.Failed]. */
    suspend fun connect(configJson: String) {
        state = TunnelState.Connecting
        // If the helper cannot be brought up, connect returns here, so start is never called and
        // the watcher is not launched.
        runCatching { helper.ensureRunning() }
            .onFailure { state = TunnelState.Failed(it.message ?: "Помощник ядра не запустился"); return }
        helper.start(configJson, adapterName)
            .onSuccess { state = TunnelState.Connected; startWatch() }
            .onFailure { state = TunnelState.Failed(it.message ?: "Ядро не запустилось") }
    }

    /** Остановить активный туннель. */
    suspend fun disconnect() {
        // The watcher is cancelled before the Disconnected check, so it stops even when disconnect
        // returns early.
        watch?.cancel()
        if (state is TunnelState.Disconnected) return
        state = TunnelState.Disconnecting
        helper.stop()
        state = TunnelState.Disconnected
    }

    /** Переподключиться с обновлённым конфигом — остановить текущий, затем поднять новый. */
    suspend fun reconnect(configJson: String) {
        // Disconnect does nothing if the state is already Disconnected, so reconnect also works as
        // a first connect.
        disconnect()
        connect(configJson)
    }

    /** Отразить ошибку, полученную на уровне выше (напр. получение конфига не удалось). */
    fun fail(message: String) {
        // The watcher is not cancelled here, but its loop exits on the next pass because the state
        // is no longer Connected.
        state = TunnelState.Failed(message)
    }

    // Грубый watcher здоровья: пока Connected, периодически опрашиваем помощника, не упало ли ядро.
    private fun startWatch() {
        // Cancelling the old job first leaves one polling loop after repeated connects.
        watch?.cancel()
        watch = scope.launch {
            while (state is TunnelState.Connected) {
                delay(2000)
                // The state is checked again after the delay because disconnect or fail may have
                // changed it meanwhile. Without that, a new Failed would overwrite it.
                if (state is TunnelState.Connected && !helper.isRunning()) {
                    state = TunnelState.Failed("Ядро остановилось")
                }
            }
        }
    }

    /** Остановить наблюдение и завершить помощника ядра. */
    fun shutdown() {
        watch?.cancel()
        helper.shutdown()
    }
}
