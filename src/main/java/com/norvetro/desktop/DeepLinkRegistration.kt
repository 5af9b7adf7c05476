package com.norvetro.desktop

import com.norvetro.shared.subscription.Brand
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Регистрация URL-схемы бренда в ОС для десктоп-дистрибутива.
 *
 * Установленный лаунчер регистрирует протокол при старте — здесь. Без этого deep link
 * схемы бренда не откроет установленное приложение.
 */
object DeepLinkRegistration {

    fun ensure(brand: Brand, log: (String) -> Unit) {
        // The norvetro.launcher property wins over the current process command. If neither is
        // known, nothing is registered.
        val exe = (System.getProperty("norvetro.launcher")
            ?: ProcessHandle.current().info().command().orElse(null)) ?: return
        // A launcher file name that starts with "java" means the app runs under the bare JVM.
        // Registering it would point the scheme at the JVM, so registration is skipped.
        if (Paths.get(exe).fileName.toString().lowercase().startsWith("java")) return // запуск через java — лаунчера нет
        // Any failure is only logged, so startup carries on without the scheme.
        runCatching {
            when {
                Platform.isWindows() -> registerWindows(brand, exe)
                Platform.isLinux() -> registerLinux(brand, exe)
                else -> Unit
            }
        }.onFailure { log("регистрация схемы ${brand.deepLinkScheme}: ${it.message}") }
    }

    /** Windows: HKCU\Software\Classes\<scheme> - URL protocol, команда запуска - наш exe. */
    private fun registerWindows(brand: Brand, exe: String) {
        val key = "Software\\Classes\\${brand.deepLinkScheme}"
        fun createTree(sub: String) {
            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, sub)) Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, sub)
        }
        createTree(key)
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, key, "", "URL:${brand.name}")
        // This empty "URL Protocol" value is what makes Windows treat the key as a URL scheme.
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, key, "URL Protocol", "")
        val cmd = "$key\\shell\\open\\command"
        createTree(cmd)
        // Quoting keeps an exe path or link with spaces as one argument. Windows puts the opened
        // link in place of %1.
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, cmd, "", "\"$exe\" \"%1\"")
    }

    /** Linux: .desktop с MimeType x-scheme-handler + xdg-mime default. */
    private fun registerLinux(brand: Brand, exe: String) {
        val xdgData = System.getenv("XDG_DATA_HOME") ?: "${System.getProperty("user.home")}/.local/share"
        val appsDir = Paths.get(xdgData, "applications")
        Files.createDirectories(appsDir)
        val desktop = appsDir.resolve("${brand.deepLinkScheme}-handler.desktop")
        // The file is rewritten on every start, so Exec always follows the current launcher path.
        Files.writeString(desktop, """
            [Desktop Entry]
            Type=Application
            Name=${brand.name}
            Exec="$exe" %u
            NoDisplay=true
            Terminal=false
            MimeType=x-scheme-handler/${brand.deepLinkScheme};
        """.trimIndent() + "\n")
        // Both helper tools may be missing. Their failures are ignored because the .desktop file
        // is already in place.
        runCatching { ProcessBuilder("xdg-mime", "default", desktop.fileName.toString(), "x-scheme-handler/${brand.deepLinkScheme}").start().waitFor() }
        runCatching { ProcessBuilder("update-desktop-database", appsDir.toString()).start().waitFor() }
    }
}
