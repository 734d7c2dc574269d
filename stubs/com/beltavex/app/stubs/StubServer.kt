/*
 * Stand-in for the app's backend, for local runs and tests only: the /api/noscroll routes and the
 * /noscroll site pages, in memory, on 127.0.0.1, with the JDK's HttpServer and org.json. Tests start
 * it in-process and set its state through the public members; main() runs it alone (README).
 */
package com.beltavex.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubServer(port: Int = 0) {
    class User(val id: String, val email: String) {
        var disabled = false
    }

    class Consent(val v: Int, val scope: String, val ackTracked: List<String>)

    /** One stored day: its revision, its totals as sent, its apps as [package, fg, opens, notifs]. */
    class Day(val r: Int, val totals: JSONObject, val apps: List<List<Any>>)

    class Device(val id: String, val user: User, val installId: String, val name: String, val client: String) {
        var consent: Consent? = null
        val days = sortedMapOf<Int, Day>()
    }

    private class Grant(val user: User, val challenge: String, val expires: Long)

    private class Out(
        val status: Int, val body: String = "", val type: String = JSON,
        val headers: Map<String, String> = emptyMap(),
    )

    /** Users by e-mail (lower case). */
    val users = LinkedHashMap<String, User>()
    val devices = ArrayList<Device>()

    /** Every request answered, as "METHOD path status". */
    val hits = ArrayList<String>()
    private val grants = HashMap<String, Grant>()
    private val tokens = HashMap<String, Device>()
    private val random = SecureRandom()

    /** The rules document GET /config serves; its "version" is the configVersion of every reply. */
    var config = """{"schema":1,"version":1}"""
    var retentionDays = 400
    var maxSyncBytes = 1_000_000
    var historyPageRows = 500

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val port: Int get() = http.address.port
    val base: String get() = "http://127.0.0.1:$port"

    init {
        http.createContext("/") { ex -> respond(ex) }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    fun device(id: String): Device? = synchronized(this) { devices.find { it.id == id } }

    /** Another phone of [email]'s account, made as a sign-in would make it. */
    fun addDevice(email: String, name: String): Device = synchronized(this) {
        newDevice(user(email), random43(), name, "play")
    }

    /** Stores a sync body's days ({"pk":[…],"days":[…]}) for [device], as POST /sync does. */
    fun addDays(device: Device, body: String): JSONObject = synchronized(this) { store(device, JSONObject(body)) }

    fun revoke(token: String) {
        synchronized(this) { tokens.remove(token) }
    }

    private fun respond(ex: HttpExchange) {
        val out = synchronized(this) {
            try {
                route(ex)
            } catch (e: JSONException) {
                error(400, "bad_request")
            }.also { hits += "${ex.requestMethod} ${ex.requestURI.path} ${it.status}" }
        }
        out.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        val bytes = out.body.toByteArray()
        if (out.status != 304) ex.responseHeaders.set("Content-Type", out.type)
        ex.sendResponseHeaders(out.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Out {
        val path = ex.requestURI.path
        val raw = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type")?.substringBefore(';')?.trim()
        if (ex.requestMethod == "POST" && path.startsWith("/api/") && type != "application/json") {
            return error(415, "unsupported_media_type")
        }
        return when ("${ex.requestMethod} $path") {
            "GET /noscroll/connect" -> page(200, "Sign in", CONNECT_FORM)
            "POST /noscroll/connect" -> connect(form(String(raw)))
            "GET /noscroll/manage" -> page(200, "Your account", "<p id=delete>Devices and backups of this stand-in live in memory; stopping it deletes them.</p>")
            "GET /noscroll/account" -> page(200, "Plans", "<p>Nothing is sold in this build.</p>")
            "GET /noscroll/privacy" -> page(200, "Privacy", "<p>A backup holds daily totals of the phones that turned it on, nothing else.</p>")
            "POST /api/noscroll/token" -> token(JSONObject(String(raw)))
            "GET /api/noscroll/config" -> config(ex.requestHeaders.getFirst("If-None-Match"))
            "POST /api/noscroll/logout" -> tokens.remove(bearer(ex)).let { Out(200, OK) }
            "POST /api/noscroll/data/delete" -> signedIn(ex, disabledOk = true) { d ->
                if (JSONObject(String(raw)).optString("scope") != "device") return@signedIn error(400, "bad_request")
                d.days.clear()
                d.consent = null
                Out(200, OK)
            }
            "GET /api/noscroll/status" -> signedIn(ex) { Out(200, state(it).toString()) }
            "POST /api/noscroll/consent" -> signedIn(ex) { consent(it, JSONObject(String(raw))) }
            "POST /api/noscroll/sync" -> signedIn(ex) { sync(it, ex.requestHeaders.getFirst("Content-Encoding"), raw) }
            "GET /api/noscroll/history" -> signedIn(ex) { history(it, ex.requestURI.query) }
            else -> Out(404, "not found", TEXT)
        }
    }

    private fun signedIn(ex: HttpExchange, disabledOk: Boolean = false, f: (Device) -> Out): Out {
        val d = tokens[bearer(ex)] ?: return error(401, "token_invalid")
        if (!disabledOk && d.user.disabled) return error(403, "account_disabled")
        return f(d)
    }

    private fun connect(form: Map<String, String>): Out {
        val email = form["email"].orEmpty().trim()
        val c = form["c"].orEmpty()
        val s = form["s"].orEmpty()
        if (email.length > 320 || !EMAIL.matches(email) || !CODE.matches(c) || !CODE.matches(s)) {
            return page(400, "Sign-in failed", "<p>Start the sign-in again from the app.</p>")
        }
        val code = random43()
        grants[code] = Grant(user(email), c, now() + CODE_TTL_MS)
        return page(200, "Signed in", "<p>Signed in as ${esc(email)}.</p><p><a id=back href=\"noscroll://connect?code=$code&amp;state=$s\">Back to the app</a></p>")
    }

    private fun token(j: JSONObject): Out {
        val verifier = j.optString("verifier")
        val dev = j.optJSONObject("device")
        val installId = dev?.optString("installId").orEmpty()
        if (verifier.isEmpty() || installId.isEmpty()) return error(400, "bad_request")
        // Single use: the code is spent whatever follows.
        val g = grants.remove(j.optString("code"))
        if (g == null || g.expires < now() || g.challenge != challenge(verifier)) return error(400, "invalid_grant")
        if (g.user.disabled) return error(403, "account_disabled")
        val d = devices.find { it.user == g.user && it.installId == installId }
            ?: if (devices.count { it.user == g.user } >= MAX_DEVICES) return error(409, "too_many_devices")
            else newDevice(g.user, installId, dev!!.optString("name").take(60), j.optString("client"))
        val token = "nsd_" + random43()
        tokens[token] = d
        return Out(200, state(d).put("token", token).toString())
    }

    private fun consent(d: Device, j: JSONObject): Out {
        when (j.opt("sync")) {
            true -> {
                val v = j.optInt("version")
                val scope = j.optString("scope")
                val ack = j.optJSONArray("ackTracked")
                if (v < 1 || scope !in SCOPES || ack == null) return error(400, "bad_request")
                d.consent = Consent(v, scope, (0 until ack.length()).map(ack::getString))
            }
            false -> {
                d.consent = null
                if (j.optBoolean("deleteSynced")) d.days.clear()
            }
            else -> return error(400, "bad_request")
        }
        return Out(200, OK)
    }

    private fun sync(d: Device, encoding: String?, raw: ByteArray): Out {
        val c = d.consent ?: return error(403, "sync_consent_required")
        val bytes = if (encoding.equals("gzip", true)) {
            try {
                GZIPInputStream(raw.inputStream()).readBytes()
            } catch (e: IOException) {
                return error(415, "bad_encoding")
            }
        } else raw
        if (bytes.size > maxSyncBytes) return error(413, "too_large")
        val j = JSONObject(String(bytes))
        val days = j.optJSONArray("days")
        if (j.optInt("v") != 1 || days == null || days.length() !in 1..62 || !j.has("cs")) return error(400, "bad_request")
        if (j.optInt("cs") != c.v || j.optString("scope") != c.scope) return error(409, "consent_mismatch")
        return Out(200, store(d, j).put("ok", true).put("serverTime", now()).put("entitlement", entitlement())
            .put("configVersion", configVersion()).put("retentionDays", retentionDays).toString())
    }

    /** Keeps the highest revision per day; answers {"ack":[[d,storedRev]…],"rej":[[d,reason]…]}. */
    private fun store(d: Device, j: JSONObject): JSONObject {
        val pk = j.optJSONArray("pk") ?: JSONArray()
        val ack = JSONArray()
        val rej = JSONArray()
        val today = Math.floorDiv(now(), 86_400_000L).toInt()
        val days = j.getJSONArray("days")
        for (i in 0 until days.length()) {
            val day = days.optJSONObject(i) ?: continue
            val n = day.optInt("d", -1)
            val r = day.optInt("r")
            val apps = day.optJSONArray("a")?.let { a -> (0 until a.length()).map { a.getJSONArray(it) } }.orEmpty()
            val ackTracked = d.consent?.takeIf { it.scope == "tracked" }?.ackTracked
            val reason = when {
                n < 0 -> continue
                r < 1 || day.optInt("st", -1) < 0 -> "bad_day"
                n < today - retentionDays -> "too_old"
                n > today + 1 -> "future"
                apps.any { it.optInt(0, -1) !in 0 until pk.length() } -> "bad_app"
                ackTracked != null && apps.any { pk.getString(it.getInt(0)) !in ackTracked } -> "not_acknowledged"
                else -> null
            }
            if (reason != null) {
                rej.put(JSONArray().put(n).put(reason))
                continue
            }
            if (r >= (d.days[n]?.r ?: 0)) {
                d.days[n] = Day(r, day, apps.map { listOf(pk.getString(it.getInt(0)), it.optInt(1), it.optInt(2), it.optInt(3)) })
            }
            ack.put(JSONArray().put(n).put(d.days.getValue(n).r))
        }
        return JSONObject().put("ack", ack).put("rej", rej)
    }

    private fun history(d: Device, query: String?): Out {
        val cursor = if (query == null) 0 else query.removePrefix("cursor=").toIntOrNull()?.takeIf { it >= 0 }
            ?: return error(400, "bad_request")
        val others = others(d)
        val rows = others.flatMapIndexed { i, o -> o.days.map { (n, day) -> Triple(n, i, day) } }
            .sortedWith(compareBy({ it.first }, { it.second }))
        val page = rows.drop(cursor).take(historyPageRows)
        val pk = LinkedHashMap<String, Int>()
        val dayRows = JSONArray()
        val appRows = JSONArray()
        for ((n, i, day) in page) {
            val t = day.totals
            val cells = listOf(i, n, t.optInt("st"), t.optInt("so"), t.opt("un"), t.opt("nt"), t.optInt("ni"),
                t.opt("lf"), t.optInt("fd"), t.opt("sc"), t.opt("sv"), t.optInt("q"))
            dayRows.put(JSONArray(cells.map { it ?: JSONObject.NULL }))
            for (a in day.apps) appRows.put(JSONArray(listOf(i, n, pk.getOrPut(a[0] as String) { pk.size }, a[1], a[2], a[3])))
        }
        val out = JSONObject()
            .put("cols", JSONArray(listOf("dv", "d", "st", "so", "un", "nt", "ni", "lf", "fd", "sc", "sv", "q")))
            .put("acols", JSONArray(listOf("dv", "d", "p", "fg", "op", "nt")))
            .put("devices", JSONArray(others.map { JSONObject().put("id", it.id).put("name", it.name).put("client", it.client) }))
            .put("pk", JSONArray(pk.keys.toList()))
            .put("days", dayRows)
            .put("apps", appRows)
        if (cursor + page.size < rows.size) out.put("next", cursor + page.size)
        return Out(200, out.toString())
    }

    private fun config(ifNoneMatch: String?): Out {
        val etag = "\"" + hex(MessageDigest.getInstance("SHA-256").digest(config.toByteArray())).take(16) + "\""
        if (ifNoneMatch == etag) return Out(304, headers = mapOf("ETag" to etag))
        return Out(200, config, headers = mapOf("ETag" to etag))
    }

    /** The account block that TOKEN and STATUS share. */
    private fun state(d: Device): JSONObject {
        val backup = d.consent?.let { JSONObject().put("v", it.v).put("scope", it.scope) } ?: JSONObject.NULL
        val others = others(d).map {
            JSONObject().put("id", it.id).put("name", it.name).put("client", it.client).put("days", it.days.size)
                .put("firstDay", if (it.days.isEmpty()) JSONObject.NULL else it.days.firstKey())
                .put("lastDay", if (it.days.isEmpty()) JSONObject.NULL else it.days.lastKey())
        }
        return JSONObject()
            .put("user", JSONObject().put("id", d.user.id).put("email", d.user.email))
            .put("device", JSONObject().put("id", d.id).put("name", d.name).put("backup", backup))
            .put("serverTime", now())
            .put("entitlement", entitlement())
            .put("configVersion", configVersion())
            .put("retentionDays", retentionDays)
            .put("otherDevices", JSONArray(others))
    }

    /** Nothing is sold in this build: always plan none. */
    private fun entitlement() = JSONObject().put("pro", false).put("plan", "none").put("source", "none")
        .put("status", "none").put("checkedAt", now()).put("expiresAt", JSONObject.NULL)
        .put("willRenew", false).put("trialEndsAt", JSONObject.NULL)

    private fun configVersion() = JSONObject(config).optInt("version")

    private fun others(d: Device) = devices.filter { it.user == d.user && it != d }

    private fun user(email: String) =
        users.getOrPut(email.lowercase()) { User("u${users.size + 1}", email) }

    private fun newDevice(user: User, installId: String, name: String, client: String) =
        Device("d${devices.size + 1}", user, installId, name, client).also(devices::add)

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun error(status: Int, code: String) = Out(status, """{"error":"$code"}""")

    private fun page(status: Int, title: String, body: String) = Out(
        status,
        "<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=device-width\"><title>$title</title><h1>$title</h1>$body",
        "text/html; charset=utf-8",
    )

    private fun form(body: String): Map<String, String> = body.split('&').mapNotNull { p ->
        p.split('=', limit = 2).takeIf { it.size == 2 }?.let { (k, v) -> URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8") }
    }.toMap()

    private fun random43() = ByteArray(32).also(random::nextBytes).let(B64::encodeToString)

    private fun challenge(verifier: String) =
        B64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun now() = System.currentTimeMillis()

    companion object {
        const val MAX_DEVICES = 10
        const val CODE_TTL_MS = 600_000L
        private const val JSON = "application/json"
        private const val TEXT = "text/plain; charset=utf-8"
        private const val OK = """{"ok":true}"""
        private val SCOPES = setOf("tracked", "all", "totals")
        private val CODE = Regex("^[A-Za-z0-9_-]{43}$")
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+$")
        private val B64 = Base64.getUrlEncoder().withoutPadding()

        /** The form copies the sign-in parameters from the URL fragment, which never reaches the server. */
        private const val CONNECT_FORM = """<form method=post action=/noscroll/connect id=f>
<p><label>E-mail <input type=email name=email required maxlength=320></label></p>
<input type=hidden name=c><input type=hidden name=s><input type=hidden name=client>
<p><button>Continue</button></p></form>
<script>var p=new URLSearchParams(location.hash.slice(1)),f=document.getElementById('f');
['c','s','client'].forEach(function(k){f[k].value=p.get(k)||''});</script>"""

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /** Runs the server alone: the one argument is the port (default 8080). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Stand-in server on ${server.base}")
        }
    }
}
