/*
 * Generates PKCE verifiers and state tokens from 32 random bytes as 43-character unpadded
 * base64url strings. It hashes the ASCII verifier with SHA-256 to form the challenge, then hashes
 * a fixed prefix plus that challenge to form the connect nonce. The 43-character check and the
 * byte-wise equality test validate values of this shape.
 */
package com.beltavex.app.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** PKCE + Connect-launch tagging primitives. Unpadded base64url. */
object Pkce {
    private const val NONCE_PREFIX = "noscroll-connect:"
    /**
     * Accepts exactly 43 base64url characters, so null, padded, or "+"/"/" input fails
     * isCodeOrState.
     */
    private val TOKEN43 = Regex("^[A-Za-z0-9_-]{43}$")
    private val B64URL: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

    fun newVerifier(random: SecureRandom = SecureRandom()): String = random43(random)

    fun newState(random: SecureRandom = SecureRandom()): String = random43(random)

    fun challenge(verifier: String): String {
        val bytes = verifier.toByteArray(Charsets.US_ASCII)
        return b64url(sha256(bytes))
    }

    fun connectNonce(challenge: String): String {
        val bytes = (NONCE_PREFIX + challenge).toByteArray(Charsets.UTF_8)
        return b64url(sha256(bytes))
    }

    fun isCodeOrState(s: String?): Boolean = s != null && TOKEN43.matches(s)

    /** Constant-time equality for secret-carrying tokens (length checked first). */
    fun constantTimeEquals(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        val ab = a.toByteArray(Charsets.UTF_8)
        val bb = b.toByteArray(Charsets.UTF_8)
        if (ab.size != bb.size) return false
        var diff = 0
        // ORs every byte difference without breaking early, so timing depends on length only.
        for (i in ab.indices) diff = diff or (ab[i].toInt() xor bb[i].toInt())
        return diff == 0
    }

    fun b64url(bytes: ByteArray): String = B64URL.encodeToString(bytes)

    private fun random43(random: SecureRandom): String {
        val buf = ByteArray(32) // 32 bytes -> 43 unpadded base64url chars
        random.nextBytes(buf)
        return b64url(buf)
    }

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)
}
