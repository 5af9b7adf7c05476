package com.norvetro.desktop

import com.norvetro.shared.subscription.SubscriptionSnapshot
import com.norvetro.shared.subscription.SubscriptionSnapshotStore
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Crypt32Util
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

/**
 * Кеш `SubscriptionSnapshot` на диске. Payload шифруется AES-256-GCM; ключ живёт отдельно и
 * оборачивается встроенным хранилищем ключей ОС, если оно доступно (DPAPI на Windows через
 * `Crypt32Util`).
 *
 * Ошибки чтения и расшифровки сводятся к «кеш пуст».
 */
class DesktopSubscriptionStore(private val dir: Path) : SubscriptionSnapshotStore {

    override fun save(snapshot: SubscriptionSnapshot) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A fresh random IV per save is required; reusing an IV with the same GCM key breaks
        // confidentiality.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(), "AES"), GCMParameterSpec(TAG_BITS, iv))
        // Blob layout: 12-byte IV followed by ciphertext with the 16-byte GCM tag appended, so an
        // empty snapshot still yields 28 bytes.
        blobFile().writeBytes(iv + cipher.doFinal(snapshot.encode().encodeToByteArray()))
        restrict(blobFile())
    }

    override fun load(): SubscriptionSnapshot? {
        val blobFile = blobFile()
        if (!blobFile.exists()) return null
        // Any read, key-unwrap or tag-check failure yields null, so a corrupt cache behaves as
        // missing.
        val decoded = runCatching {
            val blob = blobFile.readBytes()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key(), "AES"),
                GCMParameterSpec(TAG_BITS, blob, 0, IV_SIZE),
            )
            // Blobs shorter than 28 bytes fail here and fall into the null path.
            cipher.doFinal(blob, IV_SIZE, blob.size - IV_SIZE).decodeToString()
        }.getOrNull() // подделанный файл / смена ключа / перезаписанный кеш — сводится к тихому промаху кеша
        return decoded?.let { SubscriptionSnapshot.decode(it) }
    }

    override fun clear() {
        blobFile().deleteIfExists()
        // Deleting the key too means the next save generates a new key, making any leftover blob
        // unreadable.
        keyFile().deleteIfExists()
    }

    private fun blobFile(): Path = dir.resolve("subscription.bin")
    private fun keyFile(): Path = dir.resolve("subscription.key")

    private fun key(): ByteArray {
        val keyFile = keyFile()
        // The key is created lazily; if writing it fails after generation, the returned key is
        // lost for later loads.
        if (keyFile.exists()) return unwrap(keyFile.readBytes())
        return ByteArray(32).also { SecureRandom().nextBytes(it) }.also { keyFile.writeBytes(wrap(it)) }.also { restrict(keyFile) }
    }

    /** Зашифровать ключ средствами ОС до записи на диск (на Windows); на других ОС — как есть. */
    private fun wrap(raw: ByteArray): ByteArray =
        if (Platform.isWindows()) Crypt32Util.cryptProtectData(raw)
        else raw
    /**
     * DPAPI ties the key to the current Windows user, so copying files to another account makes
     * load return null.
     */
    private fun unwrap(stored: ByteArray): ByteArray =
        if (Platform.isWindows()) Crypt32Util.cryptUnprotectData(stored)
        else stored

    private fun restrict(file: Path) {
        if (Platform.isWindows()) return // POSIX-права на Windows не применяются
        // Permission failures are ignored, e.g. on file systems without POSIX attributes.
        runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
