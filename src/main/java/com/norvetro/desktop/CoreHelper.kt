package com.norvetro.desktop

import com.sun.jna.Platform

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Клиент привилегированного помощника ядра. Управление ядром идёт через него.
 *
 * Контракт в двух словах:
 *  - `--serve` поднимает loopback JSON-RPC, на порт/токен указывают файлы в `--session`;
 *  - кадр = одна JSON-строка, вызов `{id,token,method,...}` → `{success,error,...}`.
 *
 * Запуск под правами администратора идёт по ОС:
 *  - Windows: `Start-Process -Verb RunAs` — выдаёт UAC;
 *  - macOS: `osascript … with administrator privileges` — системный запрос пароля;
 *  - Linux: `pkexec` (polkit).
 */
class CoreHelper(
    private val dataDir: Path,
    private val log: (String) -> Unit,
) {
    // JSON-RPC по одной строке; один сокет держим между вызовами.
    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: BufferedWriter? = null
    private var token: String = ""
    private var nextId: Int = 1

    /** Бинарь помощника лежит в каталоге ресурсов приложения. */
    private fun binary(): Path {
        val resources = System.getProperty("compose.application.resources.dir")
            ?: throw HelperException(
                "Каталог ресурсов приложения не задан",
            )
        val binaryName = if (Platform.isWindows()) "norvetro-core.exe" else "norvetro-core"
        val candidate = Paths.get(resources).resolve(binaryName)
        if (!Files.exists(candidate)) {
            throw HelperException(
                "Помощник ядра не найден: $candidate (make core-desktop)",
            )
        }
        return candidate
    }

    /** Подключены ли к помощнику (сокет подключён и не закрыт). */
    val connected: Boolean
        get() = socket?.isConnected == true && socket?.isClosed == false

    /**
     * Поднимает helper (по надобности), коннектится loopback-сокетом. Идемпотентно:
     * если уже подключены — возвращает сразу, не трогая ОС-промпт.
     */
    suspend fun ensureRunning() = withContext(Dispatchers.IO) {
        if (connected) return@withContext

        val bin = binary()

        // Сессия — свежий каталог под токен и порт (порт туда кладёт helper).
        val session = Files.createTempDirectory(dataDir, "session-")
        // The token authenticates every call; 32 random bytes give a 43-character URL-safe string
        // without padding.
        val random = SecureRandom()
        val raw = ByteArray(32).also(random::nextBytes)
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        val tokenFile = session.resolve("token")
        Files.writeString(tokenFile, token)
        // Owner-only permissions keep other local users from reading the token; failure is
        // ignored, so the file may stay readable where POSIX attributes are unsupported.
        if (!Platform.isWindows()) {
            runCatching {
                Files.setPosixFilePermissions(
                    tokenFile,
                    PosixFilePermissions.fromString("rw-------"),
                )
            }
        }

        val helperProc = launch(bin, session)

        // Ждём файл порта от helper'а.
        val portFile = session.resolve("port")
        val deadline = System.currentTimeMillis() + LAUNCH_TIMEOUT_MS
        while (!Files.exists(portFile)) {
            // A zero exit does not fail here: on Windows and macOS the launcher process exits once
            // the elevated helper is started, so polling continues until the port file appears or
            // the deadline passes.
            if (!helperProc.isAlive) {
                val code = helperProc.exitValue()
                if (code != 0) {
                    throw HelperException(launchFailure(code, session))
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw HelperException(
                    "Помощник ядра не ответил — повышение прав отклонено?",
                )
            }
            // The loop runs inside withContext(Dispatchers.IO), and delay suspends instead of
            // blocking, so waiting up to LAUNCH_TIMEOUT_MS for the OS prompt ties up no thread.
            delay(100)
        }

        // Throws NumberFormatException if the file is seen before its content is complete or holds
        // anything but a number.
        val port = Files.readString(portFile).trim().toInt()
        val sock = Socket(java.net.InetAddress.getLoopbackAddress(), port)
        socket = sock
        reader = sock.getInputStream().bufferedReader(Charsets.UTF_8)
        writer = sock.getOutputStream().bufferedWriter(Charsets.UTF_8)
        log("помощник ядра подключён, порт $port, сеанс $session")
    }

    /**
     * Запускает бинарь помощника. Если зонд `--probe` сообщает, что прав уже
     * достаточно, запускает напрямую, без промпта ОС; иначе — поднимаем bin
     * с повышением прав по ОС.
     */
    private fun launch(bin: Path, session: Path): Process {
        // Зонд --probe: код выхода 0 — прав достаточно, запускаем напрямую.
        val probe = ProcessBuilder(bin.toString(), "--probe")
            .redirectErrorStream(true)
            .start()
        // This waits for the probe with no timeout, so a probe that never exits blocks
        // ensureRunning before the launch deadline starts counting.
        if (probe.waitFor() == 0) {
            return ProcessBuilder(
                listOf(bin.toString(), "--serve", "--session", session.toString()),
            )
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        }

        val serveArgs = listOf("--serve", "--session", session.toString())
        val command = when {
            Platform.isWindows() -> {
                val path = bin.toString().psQuote()
                // Start-Process joins its -ArgumentList with plain spaces, so every element carries
                // double quotes for the helper's command line, written \" so that powershell's own
                // command-line parsing keeps them, and is single-quoted for PowerShell; spaces in
                // the session path stay intact.
                val args = serveArgs.joinToString(",") { "\\\"$it\\\"".psQuote() }
                listOf(
                    "powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "Start-Process -FilePath $path -ArgumentList $args -Verb RunAs -WindowStyle Hidden",
                )
            }
            Platform.isMac() -> {
                val full = (listOf(bin.toString()) + serveArgs)
                    .joinToString(" ") { it.shQuote() }
                // The already shell-quoted command line is placed inside an AppleScript string
                // literal, so its double quotes must be escaped once more.
                val script = "do shell script \"${full.replace("\"", "\\\"")}\" with administrator privileges"
                listOf("osascript", "-e", script)
            }
            else -> listOf("pkexec") + listOf(bin.toString()) + serveArgs
        }

        // stdout/stderr игнорируем (лог — в файле сессии).
        return ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    private fun launchFailure(code: Int, session: Path): String {
        // Если помощник успел дописать причину в свой лог — покажем её, иначе
        // честное «повышение прав отклонено».
        val logTail = runCatching {
            val lines = Files.readAllLines(session.resolve("helper.log"))
            lines.takeLast(3).joinToString("; ")
        }.getOrNull().orEmpty()
        return when {
            // Exit code 2 is reported as missing administrator rights before any log tail is
            // considered.
            code == 2 -> "Помощнику ядра нужны права администратора"
            logTail.isNotBlank() -> "Помощник ядра не запустился: $logTail"
            else -> "Помощник ядра не запустился (код $code) — повышение прав отклонено?"
        }
    }

    /**
     * Inside PowerShell single quotes the only special character is the quote itself, which is
     * doubled: O'Neil becomes 'O''Neil'.
     */
    private fun String.psQuote(): String = "'" + replace("'", "''") + "'"

    /**
     * Closes the quote, emits an escaped quote, and reopens: O'Neil becomes 'O'\''Neil'.
     */
    private fun String.shQuote(): String = "'" + replace("'", "'\\''") + "'"

    /** start(config, adapter). */
    suspend fun start(config: String, adapter: String): Result<Unit> =
        call(buildJsonObject {
            put("method", "start")
            put("config", config)
            put("adapter", adapter)
        }).map { }

    suspend fun stop(): Result<Unit> =
        call(buildJsonObject { put("method", "stop") }).map { }

    suspend fun isRunning(): Boolean {
        val res = call(buildJsonObject { put("method", "state") }).getOrNull()
        // A failed call or a missing or non-boolean field is reported as not running.
        return (res?.get("running") as? JsonPrimitive)?.booleanOrNull ?: false
    }

    /** Просим helper выключиться. */
    fun shutdown() {
        // Best effort: write errors are ignored so the socket is still closed afterwards.
        runCatching {
            val w = writer
            if (w != null) {
                val msg = buildJsonObject {
                    put("id", nextId++)
                    put("token", token)
                    put("method", "quit")
                }
                w.write(Json.encodeToString(JsonObject.serializer(), msg))
                w.newLine()
                w.flush()
            }
        }
        runCatching { socket?.close() }
        // Reader and writer are not cleared here, so a later call uses the closed streams, fails
        // with an I/O error and then resets them through closeSocket.
        socket = null
    }

    private suspend fun call(fields: JsonObject): Result<JsonObject> =
        withContext(Dispatchers.IO) {
            // Both streams are set together in ensureRunning and cleared together in closeSocket,
            // so checking both only guards the types.
            val w = writer ?: return@withContext Result.failure(
                HelperException("Помощник ядра не запущен"),
            )
            val r = reader ?: return@withContext Result.failure(
                HelperException("Помощник ядра не запущен"),
            )
            val result = runCatching {
                val msg = buildJsonObject {
                    put("id", nextId++)
                    put("token", token)
                    // Keys from fields are added after id and token and overwrite them if
                    // repeated.
                    for ((k, v) in fields) put(k, v)
                }
                w.write(Json.encodeToString(JsonObject.serializer(), msg))
                w.newLine()
                w.flush()

                // Requests and responses are matched by order, not by id: exactly one reply line
                // is read for each request written, so concurrent calls on this instance would mix
                // up replies.
                // End of stream means the helper is gone: the socket is reset so that
                // ensureRunning starts it again.
                val line = r.readLine()
                    ?: throw HelperException("Помощник ядра закрыл соединение").also { closeSocket() }
                // A response that is not an object throws ClassCastException, which is treated
                // below as a broken connection.
                val response = Json.parseToJsonElement(line) as JsonObject
                val ok = (response["success"] as? JsonPrimitive)?.booleanOrNull ?: false
                if (!ok) {
                    val err = (response["error"] as? JsonPrimitive)?.content
                        ?: "ошибка ядра"
                    throw HelperException(err)
                }
                response
            }
            // HelperException means the helper answered with a well-formed error, and the
            // connection stays usable, or closed the stream, and it was reset above. Any other
            // exception can leave the stream mid-frame, so the next reply could be misread.
            if (result.isFailure && result.exceptionOrNull() !is HelperException) {
                // Сетевая/кадровая ошибка — соединение уже не пригодно, сброс.
                closeSocket()
            }
            result
        }

    private fun closeSocket() {
        runCatching { socket?.close() }
        socket = null
        reader = null
        writer = null
    }

    class HelperException(message: String) : Exception(message)

    private companion object {
        // Промпт ОС может ждать, пока пользователь введёт пароль/нажмёт «Да».
        const val LAUNCH_TIMEOUT_MS = 60_000L
    }
}
