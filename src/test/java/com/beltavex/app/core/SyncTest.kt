/*
 * Checks the sync client's pure pieces by exact values. SyncBatcher turns stored day rows into
 * upload JSON for a scope and plans which days go. SyncReply maps each route's status and error
 * code to an action and parses acks. Backoff times retries, and Pkce makes and checks the verifier
 * and challenge.
 */
package com.beltavex.app.core

import com.beltavex.app.core.SyncAction.*
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest {
    /**
     * q 0x81 goes out as 1, the package "bad" appears nowhere in the output, and the rule key with
     * a space is dropped.
     */
    private val day1 = DayRow(19800, 3600, screenOnS = 4000, socialS = 1200, unlocks = 40, firstMin = 420,
        longestFreeS = 5000, notifs = 9, score = 77, scoreV = 1, q = 0x81, rev = 3,
        apps = listOf(DayAppRow("com.a.b", 1000, 5, 2), DayAppRow("com.c.d", 500, 1, 0), DayAppRow("bad", 10, 1, 1)),
        ruleBlocks = mapOf("youtube" to 4, "Bad Key" to 1))
    /**
     * Rev 0 goes out as r 1, and fields left at their defaults are omitted.
     */
    private val day2 = DayRow(19801, 200_000, socialS = 999_999, notifs = 1, rev = 0, apps = listOf(DayAppRow("com.c.d", 300, 2, 1)))
    private fun request(scope: String, tz: String = "Europe/Lisbon") = SyncBatcher.request(
        SyncEnvelope(tz, 7, 5, 1, scope), listOf(day1, day2), setOf("com.a.b"), mapOf("youtube" to listOf("com.a.b")))

    @Test fun requestForStoredDays() {
        // Tracked scope: unacknowledged apps fold into "o"; values clamp to 36 h and social to st.
        val r = request(SyncBatcher.TRACKED)
        // com.a.b is index 0 in pk. com.c.d is outside the acknowledged set, so its totals fill o.
        assertEquals("""{"v":1,"tz":"Europe/Lisbon","cv":7,"av":5,"cs":1,"scope":"tracked","pk":["com.a.b"],"days":[""" +
            """{"d":19800,"r":3,"st":3600,"sn":4000,"so":1200,"un":40,"fu":420,"lf":5000,"nt":9,"sc":77,"sv":1,"q":1,""" +
            """"a":[[0,1000,5,2]],"o":[500,1,0],"rb":{"youtube":4}},{"d":19801,"r":1,"st":129600,"so":129600,"nt":1,"o":[300,2,1]}]}""",
            r.json)
        assertEquals(listOf(19800, 19801), r.days)
        // An unknown zone id goes out as UTC, and scope all lists both valid packages in pk.
        assertTrue(request(SyncBatcher.ALL, "Mars/Base").json.startsWith(
            """{"v":1,"tz":"UTC","cv":7,"av":5,"cs":1,"scope":"all","pk":["com.a.b","com.c.d"],"days":"""))
        val totals = request(SyncBatcher.TOTALS).json
        assertFalse(totals.contains("\"pk\"") || totals.contains("\"a\"") || totals.contains("\"rb\""))
        // Dirty days only; the retention cutoff counts from the UTC day.
        val plan = SyncBatcher.plan(listOf(day1.copy(day = 19799), day1, day1.copy(day = 19802), day1.copy(day = 19797, syncedRev = 3)),
            19802, 19802, 3, SyncBatcher.ALL, emptySet())
        assertEquals(SyncPlan(listOf(19799), listOf(listOf(day1))), plan)
    }

    @Test fun replyActionPerStatusAndCode() {
        val json = "application/json; charset=utf-8"
        fun act(route: Route, status: Int, code: String?, type: String = json) =
            SyncReply.action(route, status, type, code?.let { """{"error":"$it"}""" })
        assertEquals(OK, act(Route.SYNC, 204, null))
        // 304 means not-modified only on the config route.
        assertEquals(NOT_MODIFIED, act(Route.CONFIG, 304, null))
        assertEquals(BACKOFF, act(Route.SYNC, 304, null))
        assertEquals(NOT_FOUND, act(Route.HISTORY, 404, null))
        assertEquals(WAIT_RETRY_AFTER, act(Route.PLANS, 429, null))
        assertEquals(WAIT_RETRY_AFTER, act(Route.SYNC, 503, null))
        assertEquals(INVALID_GRANT, act(Route.TOKEN, 400, "invalid_grant"))
        assertEquals(STOP, act(Route.SYNC, 400, "bad_request"))
        // token_invalid signs out only in a JSON reply on a non-token route.
        assertEquals(SIGN_OUT, act(Route.SYNC, 401, "token_invalid"))
        assertEquals(BACKOFF, act(Route.SYNC, 401, "token_invalid", "text/html"))
        assertEquals(BACKOFF, act(Route.SYNC, 401, "nope"))
        assertEquals(BACKOFF, act(Route.TOKEN, 401, "token_invalid"))
        assertEquals(CONSENT_OFF, act(Route.SYNC, 403, "sync_consent_required"))
        // account_disabled counts only on the status route, and 413 halves the batch only on sync.
        assertEquals(ACCOUNT_DISABLED, act(Route.STATUS, 403, "account_disabled"))
        assertEquals(BACKOFF, act(Route.DATA_DELETE, 403, "account_disabled"))
        assertEquals(REPOST_CONSENT, act(Route.SYNC, 409, "consent_mismatch"))
        assertEquals(TOO_MANY_DEVICES, act(Route.TOKEN, 409, "too_many_devices"))
        assertEquals(HALVE_BATCH, act(Route.SYNC, 413, "too_large"))
        assertEquals(STOP, act(Route.CONSENT, 413, "too_large"))
        assertEquals(RETRY_WITHOUT_GZIP, act(Route.SYNC, 415, "bad_encoding"))
        assertEquals(BACKOFF, act(Route.SYNC, 415, "unsupported_media_type"))
    }

    @Test fun replyParseAndAck() {
        val body = """{"ok":true,"ack":[[19800,3],[19800,5],[19801,0],[19999,2],[1]],
            "rej":[[19800,"x"],[19802,"too old"],[19802,"again"]],"serverTime":1700000000000,"retentionDays":30}"""
        // Acks keep the highest rev per sent day and drop rev 0, the unsent 19999 and the short
        // entry. A rejection for an acked day is dropped, and only the first rejection per day
        // stays.
        val r = SyncReply.parse(body, setOf(19800, 19801, 19802))!!
        assertEquals(listOf(Ack(19800, 5)), r.acks)
        assertEquals(listOf(Rejection(19802, "too old")), r.rejections)
        assertEquals(1_700_000_000_000L, r.serverTime)
        assertEquals(30, r.retentionDays)
        assertTrue(r.badEntitlement)
        assertNull(SyncReply.parse("""{"ok":false,"ack":[]}"""))
        assertNull(SyncReply.parse("""{"ok":true}"""))
        // With rev 5, synced 2 and ack 7, an ack past rev moves rev to 8 and synced to 5. An equal
        // ack marks the day synced, and an older ack changes nothing.
        assertEquals(SyncReply.Revs(8, 5), SyncReply.applyAck(5, 2, 7))
        assertEquals(SyncReply.Revs(7, 7), SyncReply.applyAck(7, 2, 7))
        assertEquals(SyncReply.Revs(9, 2), SyncReply.applyAck(9, 2, 7))
    }

    @Test fun backoff() {
        // Delays double from 30 s at attempt 1, and attempt 0 also gives 30 s. Attempt 3 is 30 s ×
        // 4, attempt 10 is 30 s × 512, and from 11 on the cap holds.
        assertEquals(30_000L, Backoff.baseDelayMs(0))
        assertEquals(120_000L, Backoff.baseDelayMs(3))
        assertEquals(15_360_000L, Backoff.baseDelayMs(10))
        assertEquals(Backoff.CAP_MS, Backoff.baseDelayMs(11))
        assertEquals(Backoff.CAP_MS, Backoff.baseDelayMs(100))
        // Jitter scales the 60 s base by 1 + 0.2j, with j clamped to ±1; NaN adds no jitter.
        assertEquals(72_000L, Backoff.delayMs(2, 1.0))
        assertEquals(48_000L, Backoff.delayMs(2, -3.0))
        assertEquals(60_000L, Backoff.delayMs(2, Double.NaN))
        val now = Instant.parse("2015-10-21T07:26:30Z").toEpochMilli()
        // A seconds value is trimmed and capped, and an HTTP date counts from now, giving 0 once
        // it has passed. A negative number gives no value.
        assertEquals(120_000L, Backoff.retryAfterMs(" 120 ", now))
        assertEquals(Backoff.RETRY_AFTER_CAP_MS, Backoff.retryAfterMs("9999999999999", now))
        assertEquals(90_000L, Backoff.retryAfterMs("Wed, 21 Oct 2015 07:28:00 GMT", now))
        assertEquals(0L, Backoff.retryAfterMs("Wed, 21 Oct 2015 07:20:00 GMT", now))
        assertNull(Backoff.retryAfterMs("-5", now))
        // Each result equals the larger of the header wait and the attempt's base delay: 120 s
        // over 30 s, then 60 s over 10 s.
        assertEquals(120_000L, Backoff.waitAfterBusyMs(1, 0.5, "120", now))
        assertEquals(60_000L, Backoff.waitAfterBusyMs(2, 0.5, "10", now))
        // The count of 3 carries over only when both day values match.
        assertEquals(3, Backoff.attemptsToday(5, 3, 5))
        assertEquals(0, Backoff.attemptsToday(4, 3, 5))
        assertTrue(Backoff.mayTry(7)); assertFalse(Backoff.mayTry(8))
    }

    @Test fun pkce() {
        assertEquals("ZtNPunH49FD35FWYhT5Tv8I7vRKQJ8uxMaL0_9eHjNA", Pkce.challenge("a".repeat(43)))
        val v = Pkce.newVerifier()
        assertTrue(Pkce.isCodeOrState(v))
        assertFalse(v == Pkce.newVerifier())
        // 43 characters is the shortest verifier accepted, and '=' is outside the allowed set.
        assertFalse(Pkce.isCodeOrState("a".repeat(42)))
        assertFalse(Pkce.isCodeOrState("a".repeat(42) + "="))
        assertTrue(Pkce.constantTimeEquals(v, String(v.toCharArray())))
        assertFalse(Pkce.constantTimeEquals(v, v.dropLast(1) + "?"))
        assertFalse(Pkce.constantTimeEquals(null, null))
    }
}
