/*
 * Keeps one selected value in a properties file in the given directory: each read loads the file
 * again, and each write loads it, sets or removes the key, then rewrites the whole file.
 */
package com.norvetro.desktop

import com.norvetro.shared.subscription.SelectionStore

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * Десктопная реализация [SelectionStore], которая персистит выбранный remarks в
 * `ui.properties` внутри переданной директории.
 */
class FileSelectionStore(dir: Path) : SelectionStore {
    private val file: Path = dir.resolve("ui.properties")

    override var selectedRemarks: String?
        get() = read().getProperty(KEY)
        set(value) {
            val props = read()
            // Assigning null deletes the key, so a later read returns null again.
            if (value == null) props.remove(KEY) else props.setProperty(KEY, value)
            Files.newBufferedWriter(file).use { props.store(it, null) }
        }

    private fun read(): Properties = Properties().also {
        // If the file doesn't exist yet, this returns empty properties, so the getter gives null
        // until the first write.
        if (Files.exists(file)) Files.newBufferedReader(file).use(it::load)
    }

    private companion object { const val KEY = "selected_remarks" }
}
