package com.norvetro.desktop

import com.sun.jna.Platform
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Где на десктопе лежат данные приложения.
 *  • Windows → %LOCALAPPDATA%/<БРЕНД>
 *  • macOS   → ~/Library/Application Support/<БРЕНД>
 *  • Linux   → $XDG_CONFIG_HOME/<бренд> (по умолчанию ~/.config/<бренд>)
 *
 * Каталог создаётся при первом обращении.
 */
object DesktopPaths {

    /**
     * Evaluated once per process; a second access reuses the same path and does not retry
     * directory creation if the first attempt threw.
     */
    val dataDir: Path by lazy {
        val home = Paths.get(System.getProperty("user.home"))
        val base = when {
            // An unset LOCALAPPDATA falls back to home/AppData/Local; Linux lowercases the brand
            // name, Windows and macOS keep its case.
            Platform.isWindows() -> Paths.get(System.getenv("LOCALAPPDATA") ?: home.resolve("AppData/Local").toString())
                .resolve(DesktopBrand.brand.name)
            Platform.isMac() -> home.resolve("Library/Application Support").resolve(DesktopBrand.brand.name)
            else -> Paths.get(System.getenv("XDG_CONFIG_HOME") ?: home.resolve(".config").toString())
                .resolve(DesktopBrand.brand.name.lowercase())
        }
        // createDirectories is a no-op when the directory already exists, so repeated runs never
        // fail here.
        base.also { Files.createDirectories(it) }
    }
}
