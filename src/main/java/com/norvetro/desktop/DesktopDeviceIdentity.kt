/*
 * Collects the ClientInfo for this machine: OS name and version, hardware model, app version and a
 * hardware id. The id comes from the operating system's own machine identifier when one can be
 * read. Otherwise it comes from a hwid file under DesktopPaths.dataDir, which is created on first
 * need and reused on later runs.
 */
package com.norvetro.desktop

import com.norvetro.shared.subscription.ClientInfo
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

/**
 * Идентификация устройства — стабильный machine-id на платформу: WinReg MachineGuid / ioreg
 * IOPlatformUUID / /etc/machine-id; без него — hwid, сохранённый в каталоге данных.
 */
object DesktopDeviceIdentity {

    fun clientInfo(): ClientInfo = ClientInfo(
        os = osName(),
        osVersion = System.getProperty("os.version") ?: "unknown",
        model = model(),
        hwid = hwid(),
        appVersion = DesktopBrand.appVersion,
    )

    /**
     * Any platform that is neither Windows nor macOS reports as Linux.
     */
    fun osName(): String = when {
        Platform.isWindows() -> "Windows"
        Platform.isMac() -> "macOS"
        else -> "Linux"
    }

    private fun hwid(): String {
        // Any exception or blank result here becomes null, which sends control to the stored
        // fallback. On Linux the first existing file of the two machine-id paths is read.
        val system = runCatching {
            when {
                Platform.isWindows() -> Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid",
                )
                // Takes the first ioreg line mentioning IOPlatformUUID and keeps its last quoted
                // value. It is accepted only if it contains a 36-character run of hex digits and
                // hyphens; otherwise the result is null.
                Platform.isMac() -> ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                    .start().inputStream.bufferedReader().readText()
                    .lineSequence().firstOrNull { "IOPlatformUUID" in it }
                    ?.substringBeforeLast("\"")?.substringAfterLast("\"", "")
                    ?.let { Regex("[0-9A-Fa-f-]{36}").find(it)?.value }
                else -> listOf("/etc/machine-id", "/var/lib/dbus/machine-id")
                    .map { Paths.get(it) }
                    .firstOrNull { Files.exists(it) }
                    ?.let { Files.readString(it).trim() }
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
        // OS-derived ids are uppercased, while a stored fallback is returned as read.
        if (system != null) return system.uppercase()
        // ОС не дала machine-id — берём сохранённый в каталоге данных или создаём новый
        val fallback = DesktopPaths.dataDir.resolve("hwid")
        if (Files.exists(fallback)) return Files.readString(fallback).trim()
        // The new UUID is written before it is returned, so the next call reads the same value
        // from the file.
        val generated = UUID.randomUUID().toString().uppercase()
        Files.writeString(fallback, generated)
        return generated
    }

    /**
     * Both a thrown exception (via getOrDefault) and a null or blank value (via the elvis) end up
     * as "PC".
     */
    private fun model(): String = runCatching {
        when {
            Platform.isWindows() -> Advapi32Util.registryGetStringValue(
                WinReg.HKEY_LOCAL_MACHINE, "HARDWARE\\DESCRIPTION\\System\\BIOS", "SystemProductName",
            )
            Platform.isMac() -> ProcessBuilder("sysctl", "-n", "hw.model")
                .start().inputStream.bufferedReader().readText().trim()
            else -> Paths.get("/sys/devices/virtual/dmi/id/product_name")
                .takeIf { Files.exists(it) }
                ?.let { Files.readString(it).trim() }
        }?.takeIf { it.isNotBlank() } ?: "PC"
    }.getOrDefault("PC")
}
