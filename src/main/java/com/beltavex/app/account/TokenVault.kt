/*
 * Keeps one device token encrypted on disk and caches the decrypted value in memory after the
 * first load. get() reads the file once under the lock, and read() passes the bytes to
 * decryptBlob(), which checks the framing before asking the keystore key to open them. Any blob
 * that fails is deleted together with its key, and lostFlag is raised. put() validates the token,
 * encrypts it with the existing key or a new one, writes the file atomically, and only then
 * updates the cache. Every change to the file, the key or the cache happens inside the same lock.
 */
package com.beltavex.app.account

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.beltavex.app.core.ApiJson
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Holds the registered per-install device token, encrypted at rest with a
 * non-exportable AES-256 key kept in AndroidKeyStore.
 *
 * Storage is an ordinary file in non-backup storage, written through
 * AtomicFile. The key is generated without a user-authentication
 * requirement, so the vault is never gated on a credential enrollment.
 *
 * Fail-open: a blob that can no longer be decrypted reverts to
 * "unregistered" and raises the `lost` flag; the app never bricks.
 */
object TokenVault {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "noscroll_token_v1"
    private const val FILE = "account.bin"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    /**
     * TAG_BYTES is TAG_BITS / 8, and decryptBlob() uses it only in its minimum-length check.
     */
    private const val TAG_BYTES = 16
    private const val VERSION: Byte = 1

    // Upper bound on the size of a blob that will be decrypted.
    private const val MAX_BLOB = 4096

    /**
     * Guards the load-once path, key replacement and file writes, so the cache and the file change
     * together.
     */
    private val lock = Any()

    // Decrypted value, cached after the first read; put() and clear()
    // keep it in step with the file.
    @Volatile private var loaded = false

    /**
     * Null both when the install is unregistered and before the first load; `loaded` tells the two
     * apart.
     */
    @Volatile private var cached: String? = null

    // Set when a stored token could not be decrypted.
    @Volatile private var lostFlag = false

    /** The stored token, or null when this install is unregistered. */
    fun get(context: Context): String? {
        // Racy first check is safe: `loaded` only ever flips false → true
        // inside the lock, so `cached` is already the decrypted value here.
        if (loaded) return cached
        synchronized(lock) {
            if (loaded) return cached
            cached = read(context)
            loaded = true
            return cached
        }
    }

    /**
     * Encrypts and persists [token]. False when the value is malformed, the
     * keystore refused every attempt, or the file could not be written.
     */
    fun put(context: Context, token: String): Boolean {
        // Rejecting here means the file only ever holds values that decryptBlob() also accepts
        // after decryption.
        if (!ApiJson.DEVICE_TOKEN.matches(token)) return false
        val plain = token.toByteArray(Charsets.US_ASCII)
        var blob: ByteArray? = null
        synchronized(lock) {
            try {
                // Reuses the alias's key when one exists, and newKey() creates it under the same
                // alias on first use.
                blob = encrypt(plain, existingKey() ?: newKey())
            } catch (e: Exception) {
                // Key rejected by the keystore: drop it and mint a fresh one.
                try {
                    // Deleting first frees the alias, so newKey() generates a replacement rather
                    // than returning the rejected entry.
                    deleteKey()
                    blob = encrypt(plain, newKey())
                } catch (e2: Exception) {
                    blob = null
                }
            }
            // A null blob comes from both attempts throwing, or from encrypt() refusing an IV of
            // unexpected size.
            val encrypted = blob ?: return false
            if (!write(context, encrypted)) return false
            // The cache changes only after finishWrite returned, so a failed write leaves get()
            // returning the previous value.
            cached = token
            loaded = true
            lostFlag = false
        }
        return true
    }

    /** Forgets the stored token; the key stays in the keystore. */
    fun clear(context: Context) {
        synchronized(lock) {
            deleteBlob(context)
            // With `loaded` set and the cache null, later get() calls return null without touching
            // the file; lostFlag is left as it is.
            cached = null
            loaded = true
        }
    }

    /** True after a token existed but could not be decrypted. */
    fun lost(): Boolean = lostFlag

    /** Resets the lost signal. */
    fun clearLost() {
        lostFlag = false
    }

    private fun file(context: Context) =
        AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE))

    private fun read(context: Context): String? {
        val blob = try {
            file(context).readFully()
        } catch (e: FileNotFoundException) {
            return null // never registered: ordinary cold state
        } catch (e: IOException) {
            // unreadable but present — treated as lost
            null
        }

        // A null blob here comes from the IOException branch, and it gets the same loss handling
        // as a blob that fails to decrypt.
        val plain = blob?.let { decryptBlob(it) }
        if (plain == null) {
            // The ciphertext exists but will never decrypt again (key gone or
            // value corrupted): forget it and signal the loss.
            deleteBlob(context)
            // Removing the key as well makes the next put() generate a fresh one.
            deleteKey()
            lostFlag = true
        }
        return plain
    }

    /**
     * Parses and decrypts a vault blob. Null on any mismatch — wrong version
     * byte, oversize, bad lengths, a missing key, a GCM tag failure, or a
     * plaintext that isn't a well-formed device token.
     */
    private fun decryptBlob(blob: ByteArray): String? {
        if (blob.size > MAX_BLOB) return null
        // The smallest accepted blob is 1 + 12 + 16 + 1 = 30 bytes: version, IV, tag and at least
        // one ciphertext byte, so a 29-byte blob is rejected before any keystore call.
        if (blob.size < 1 + IV_BYTES + TAG_BYTES + 1 || blob[0] != VERSION) return null
        return try {
            val key = existingKey() ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(TAG_BITS, blob, 1, IV_BYTES),
            )
            // Ciphertext and tag start at offset 13. For a 50-byte blob that is 37 bytes, and GCM
            // takes the last 16 as the tag, leaving 21 plaintext bytes.
            val plain = cipher.doFinal(blob, 1 + IV_BYTES, blob.size - 1 - IV_BYTES)
            // Only a well-formed token is ever usable material.
            val token = plain.toString(Charsets.US_ASCII)
            token.takeIf { ApiJson.DEVICE_TOKEN.matches(token) }
        } catch (e: Exception) {
            null // GCM tag failure or keystore refusal — unrecoverable
        }
    }

    // version(1) ‖ iv ‖ ciphertext‖tag (GCM appends the tag to the output)
    private fun encrypt(plain: ByteArray, key: SecretKey): ByteArray? {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key) // AndroidKeyStore mints the IV
        // The IV is taken from the cipher after init because newKey() requires randomized
        // encryption, so the caller cannot supply one.
        val iv = cipher.iv ?: return null
        if (iv.size != IV_BYTES) return null
        val ciphertext = cipher.doFinal(plain)
        // A 20-byte token gives 36 bytes from doFinal (20 plus a 16-byte tag), so the blob is 1 +
        // 12 + 36 = 49 bytes.
        val blob = ByteArray(1 + iv.size + ciphertext.size)
        blob[0] = VERSION
        System.arraycopy(iv, 0, blob, 1, iv.size)
        System.arraycopy(ciphertext, 0, blob, 1 + iv.size, ciphertext.size)
        return blob
    }

    /**
     * load(null) must run before AndroidKeyStore entries can be read or deleted; each call builds
     * a new instance.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    /**
     * Any keystore error reads as "no key", so put() then generates one and decryptBlob() returns
     * null.
     */
    private fun existingKey(): SecretKey? = try {
        (keyStore().getEntry(ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
    } catch (e: Exception) {
        null
    }

    private fun newKey(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true) // the keystore mints the IV
                // No per-use authentication prompt.
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }

    private fun deleteKey() {
        try {
            keyStore().deleteEntry(ALIAS)
        } catch (e: Exception) {
            // already gone, or the provider is wedged: either way a fresh
            // key is minted on the next put()
        }
    }

    private fun write(context: Context, blob: ByteArray): Boolean {
        val atomic = file(context)
        var stream: FileOutputStream? = null
        return try {
            // AtomicFile keeps the previous contents until finishWrite completes, so a reader sees
            // either the old blob or the new one.
            stream = atomic.startWrite()
            stream.write(blob)
            atomic.finishWrite(stream)
            true
        } catch (e: IOException) {
            stream?.let { atomic.failWrite(it) } // never a torn file
            false
        }
    }

    /**
     * Goes through AtomicFile so any leftover backup or partial write is removed along with the
     * file.
     */
    private fun deleteBlob(context: Context) = file(context).delete()
}
