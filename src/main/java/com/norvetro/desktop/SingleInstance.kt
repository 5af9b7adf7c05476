package com.norvetro.desktop

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

/**
 * Держит приложение единственным экземпляром: при повторном запуске передаёт deep-link
 * в уже запущенный процесс по loopback-сокету ([forwardIfRunning]). Первый запуск поднимает сервер ([listen]) и пишет порт
 * в [dataDir]/instance.port.
 */
class SingleInstance(private val dataDir: Path) {

    private val portFile = dataDir.resolve("instance.port")
    private var server: ServerSocket? = null

    /** Если уже запущен другой экземпляр — отдаёт ему deep-link и возвращает true. */
    fun forwardIfRunning(deepLink: String?): Boolean {
        // A missing, unreadable or non-numeric port file means no other instance is running.
        val port = runCatching { Files.readString(portFile).trim().toInt() }.getOrNull() ?: return false
        return try {
            Socket(InetAddress.getLoopbackAddress(), port).use { s ->
                s.getOutputStream().bufferedWriter().apply {
                    // A null link still connects and sends an empty line. The listener ignores it,
                    // but this call returns true, so the second launch still yields.
                    write(deepLink ?: "")
                    newLine(); flush()
                }
            }
            true
        } catch (_: Throwable) {
            false // другого экземпляра нет (порт-файл устарел)
        }
    }

    /** Основной экземпляр: слушает loopback и для каждого подключения вызывает [onDeepLink] (пустую строку — игнор). */
    fun listen(onDeepLink: (String) -> Unit) {
        // Port 0 lets the OS pick a free port, and binding to loopback keeps other hosts out. Up
        // to 8 pending connections can queue.
        val s = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        server = s
        Files.writeString(portFile, s.localPort.toString())
        thread(name = "single-instance", isDaemon = true) {
            // close() makes accept() throw; the catch swallows it and this check ends the loop, so
            // errors from one connection never stop the listener.
            while (!s.isClosed) {
                try {
                    s.accept().use { sock ->
                        val line = sock.getInputStream().bufferedReader().readLine().orEmpty()
                        if (line.isNotBlank()) onDeepLink(line)
                    }
                } catch (_: Throwable) {
                }
            }
        }
    }

    fun close() {
        runCatching { server?.close() }
        // Deleting the port file spares the next launch a connect attempt to a dead port.
        runCatching { Files.deleteIfExists(portFile) }
    }
}
