/*
 * Sends HTTPS requests to one backend host and turns each response into a Reply whose SyncAction
 * comes from SyncReply.action. call picks the bearer: a supplied one, the account's held token, or
 * none. It retries once with a renewed token of the same session when the first reply says
 * SIGN_OUT. send does the connection work and reads the body under a size cap. Any transport
 * failure, missing status line or oversized body becomes a status-0 reply, and SyncReply still
 * decides its action for status 0. Reads the account store and blocks on the network, so it must
 * run off the main thread.
 */
package com.beltavex.app.account

import android.content.Context
import android.os.Build
import com.beltavex.app.BuildConfig
import com.beltavex.app.Prefs
import com.beltavex.app.core.Route
import com.beltavex.app.core.SyncAction
import com.beltavex.app.core.SyncReply
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** One HTTPS request to the backend, both ways: [call] sends, [Reply] is what came back. */
object Api {

    /**
     * Default connect timeout in milliseconds, used by send unless the caller passes its own.
     */
    const val CONNECT_TIMEOUT_MS = 10000

    // Largest response body read; a longer one counts as no reply.
    const val MAX_BODY_BYTES = 524288

    /**
     * Same status value that noReply writes into every no-reply result.
     */
    const val NO_REPLY = 0

    /**
     * Default read timeout in milliseconds; it bounds each blocking read, not the whole body.
     */
    const val READ_TIMEOUT_MS = 15000

    /**
     * Sends a request and parks the body once it has arrived whole. [auth] sends the
     * signed-in bearer and gives no reply without one; [optionalAuth] sends it when one
     * is there and goes anonymous otherwise. A supplied [bearer] is sent as is; its
     * result carries no [Reply.session].
     *
     * Reads the account store and opens a socket; keep it off the main thread.
     *
     * The body is read under [MAX_BODY_BYTES].
     */
    fun call(
        context: Context,
        route: Route,
        method: String,
        path: String,
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
        auth: Boolean = true,
        optionalAuth: Boolean = false,
        bearer: String? = null,
        generation: Long? = null,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): Reply {
        // A supplied bearer skips the account store entirely: no session pin check, no retry, and
        // the reply's session is null.
        if (bearer != null) {
            return send(route, method, base(context) + path, body, headers, bearer, null, connectTimeoutMs, readTimeoutMs)
        }
        // The token actually held when the request goes out. A pinned session that is no
        // longer the held one gets no reply.
        val held = if (auth || optionalAuth) Account.heldToken(context) else null
        // Example: pinned session 5 while session 7 is held gives no reply; so does any pin when
        // nothing is held or when both auth flags are false.
        if (generation != null && held?.session != generation) return noReply(route, null)
        val token = held?.token
        if (held != null && token != null) {
            val reply = send(route, method, base(context) + path, body, headers, token, held.session, connectTimeoutMs, readTimeoutMs)
            // Only SIGN_OUT triggers the retry; every other action, including failures, is
            // returned as the first send produced it.
            if (reply.action != SyncAction.SIGN_OUT) return reply
            // Renewal may have landed while this send was in flight; try the new token once.
            val next = retryToken(held, Account.heldToken(context)) ?: return reply
            return send(route, method, base(context) + path, body, headers, next, held.session, connectTimeoutMs, readTimeoutMs)
        }
        // The anonymous send happens only when auth is false; with auth true and no held token,
        // the result is a status-0 reply filed under no session.
        if (!auth) return send(route, method, base(context) + path, body, headers, null, null, connectTimeoutMs, readTimeoutMs)
        return noReply(route, null)
    }

    /**
     * The token to spend once more after the first came back signed out: a token held now
     * under the same session as the one just spent, and not that one. A new session is
     * not a retry.
     */
    internal fun retryToken(sent: Account.HeldToken, now: Account.HeldToken): String? {
        // Example: token "a" sent in session 3 and token "b" now held in session 3 gives "b"; "a"
        // again, or "b" in session 4, gives null.
        val token = now.token ?: return null
        if (sent.token == null || token == sent.token || now.session != sent.session) return null
        return token
    }

    /** The API's server: the backend, unless the "server_url" setting names one for both API and site. */
    fun base(context: Context): String = serverUrl(context) ?: "https://backend.example"

    /** The site's server, for its pages (connect, manage, privacy): the site, unless "server_url" is set. */
    fun site(context: Context): String = serverUrl(context) ?: BuildConfig.SITE_URL

    private fun serverUrl(context: Context): String? =
        context.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).getString("server_url", null)

    /** The User-Agent every call to the backend announces. */
    fun userAgent(): String =
        ascii(
            "NoScroll/2.1 (play; Android ${Build.VERSION.RELEASE})",
        )

    /**
     * Builds the no-response result; the route still gets an action, computed by SyncReply for
     * status 0 with no content type or body.
     */
    private fun noReply(
        route: Route,
        session: Long?,
    ) = Reply(
        route = route,
        status = NO_REPLY,
        contentType = null,
        body = null,
        headers = emptyMap(),
        action = SyncReply.action(route, NO_REPLY, null, null),
        session = session,
    )

    /**
     * Needed for the broad RuntimeException catch below.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun send(
        route: Route,
        method: String,
        url: String,
        body: ByteArray?,
        extra: Map<String, String>,
        token: String?,
        session: Long?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Reply {
        // Declared outside the try so the finally block can disconnect even when setup threw.
        var connection: HttpURLConnection? = null
        return try {
            connection =
                (URL(url).openConnection() as HttpURLConnection).apply {
                    useCaches = false
                    // Never follow a redirect to another origin.
                    instanceFollowRedirects = false
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    requestMethod = method
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", userAgent())
                    // Extra headers are set after this, and setRequestProperty replaces an
                    // existing value, so a caller's header overrides Accept, User-Agent or
                    // Authorization.
                    if (token != null) setRequestProperty("Authorization", "Bearer $token")
                    extra.forEach { (name, value) -> setRequestProperty(name, value) }
                    if (body != null) {
                        // Set after the extra headers, so a request with a body always carries
                        // this JSON content type.
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        doOutput = true
                        // Sends Content-Length up front instead of buffering the whole body inside
                        // the connection.
                        setFixedLengthStreamingMode(body.size)
                        outputStream.use { it.write(body) }
                    }
                }
            val status = connection.responseCode
            // No valid status line: no response, no decision.
            if (status < 100) return noReply(route, session)
            // Taken before the stream is read.
            val contentType: String? = connection.contentType
            // Folded to lowercase once, with the last occurrence winning: header names are
            // case-insensitive.
            val headers = HashMap<String, String>()
            // HttpURLConnection reports the status line under a null key; the name check leaves it
            // out.
            for ((name, values) in connection.headerFields) {
                if (name != null && !values.isNullOrEmpty()) {
                    headers[name.lowercase()] = values.last() ?: continue
                }
            }
            val stream =
                try {
                    // For 4xx and 5xx, inputStream throws, so the body comes from errorStream,
                    // which may be null when there is none.
                    if (status >= 400) connection.errorStream else connection.inputStream
                } catch (unreadable: IOException) {
                    // An unreadable stream counts as an empty body, not as no reply, so the status
                    // still reaches SyncReply.
                    null
                }
            val bytes =
                if (stream == null) {
                    ByteArray(0)
                } else {
                    // An oversized body discards the whole response, although its status is
                    // already known.
                    readCapped(stream) ?: return noReply(route, session)
                }
            // UTF-8 regardless of the platform's default charset.
            val text = String(bytes, Charsets.UTF_8)
            Reply(
                route = route,
                status = status,
                contentType = contentType,
                body = text,
                headers = headers,
                action = SyncReply.action(route, status, contentType, text),
                session = session,
            )
        } catch (transport: IOException) {
            noReply(route, session)
        } catch (refused: RuntimeException) {
            // Same no-reply result as a transport failure.
            noReply(route, session)
        } finally {
            // Runs on every path, including the early no-reply returns.
            connection?.disconnect()
        }
    }

    private fun readCapped(stream: InputStream): ByteArray? =
        stream.use { input ->
            val out = ByteArrayOutputStream()
            val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            var read = input.read(chunk)
            while (read >= 0) {
                total += read
                // The running total is checked before writing, so the body is never copied past
                // the cap. Example: exactly 524288 bytes is kept, while one more byte returns
                // null. use closes the stream either way.
                if (total > MAX_BODY_BYTES) return null
                out.write(chunk, 0, read)
                read = input.read(chunk)
            }
            out.toByteArray()
        }

    /**
     * Keeps only printable ASCII from space to tilde, so a release string with other characters
     * still yields a legal header value.
     */
    private fun ascii(s: String): String = buildString { for (c in s) if (c in ' '..'~') append(c) }

    /**
     * One response, already parsed to an action. [session] is the account session the
     * request was filed under, or null for one sent with a supplied token or none.
     *
     * [headers] holds every response header folded to lowercase with the last occurrence
     * winning; [header] looks one up case-insensitively.
     */
    class Reply(
        val route: Route,
        val status: Int,
        val contentType: String?,
        val body: String?,
        val headers: Map<String, String>,
        val action: SyncAction,
        val session: Long?,
    ) {
        /**
         * Lowercasing matches the keys as send folded them.
         */
        fun header(name: String): String? = headers[name.lowercase()]

        /**
         * Decided by the action, not the status: a 2xx whose action is not OK is not ok.
         */
        val ok get() = action == SyncAction.OK
    }
}
