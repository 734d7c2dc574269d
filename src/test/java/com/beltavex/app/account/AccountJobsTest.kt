package com.beltavex.app.account

import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import com.beltavex.app.MainActivity
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.config.ConfigCache
import com.beltavex.app.core.Pkce
import com.beltavex.app.core.SyncBatcher
import com.beltavex.app.core.SyncEnvelope
import com.beltavex.app.data.Db
import com.beltavex.app.data.HistoryRepo
import com.beltavex.app.data.Kv
import com.beltavex.app.data.UsageRepo
import com.beltavex.app.data.await
import com.beltavex.app.jobs.Jobs
import com.beltavex.app.jobs.NsJobService
import com.beltavex.app.stubs.StubKeyStore
import com.beltavex.app.stubs.StubServer
import com.beltavex.app.ui.YouPage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The account jobs of issue 6, each from its start, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private val opened = ArrayList<ActivityController<MainActivity>>()
    private val today get() = Db.get(app).read { UsageRepo.today(it) }

    @Before fun setUp() {
        StubKeyStore.install()
        server = StubServer().start()
        app.getSharedPreferences("noscroll", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.base).putBoolean(YouPage.KEY_RULES_AUTO_UPDATE, true).commit()
        Kv.put(app, Kv.ONBOARDING_DONE, "1")
        // The account objects and the database outlive a test: start signed out, with no stats, and
        // with no screen of an earlier test listening (it would take the backup offer).
        (Account::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(Account) as MutableSet<*>).clear()
        Account.signOutLocal(app, null)
        AuthFlow.clearStatus(app)
        UsageRepo.deleteAllStats(app)
        Db.get(app).write { HistoryRepo.clear(it); ConfigCache.delete(it); Kv.delete(it, "config_check_ms") }
        ActiveConfig.reload(app)
        idle()
    }

    @After fun tearDown() {
        idle()
        // A live You tab would keep listening to the account in the next test.
        opened.forEach { it.pause().stop().destroy() }
        Account.signOutLocal(app, null)
        AuthFlow.clearStatus(app)
        Db.get(app).write { ConfigCache.delete(it) }
        ActiveConfig.reload(app)
        // signOutLocal on the main thread hands its Db write to Account.bg. Let it finish: at the
        // end of the test Robolectric empties every looper's queue, db-writer's too, and a write
        // still queued there never runs, leaving bg waiting on it for the rest of the run.
        idle()
        server.stop()
    }

    /** Job 1: "Sign in" on the You tab, the connect page, its link back into the app. */
    @Test fun signInFromTheYouTab() {
        val main = you()
        callback(signIn(main, "ana@example.org"))
        assertTrue(TokenVault.get(app)!!.startsWith("nsd_"))
        assertEquals(listOf("ana@example.org"), server.devices.map { it.user.email })
        assertEquals(app.getString(R.string.account_signed_in_not_you, "ana@example.org"), text(main, R.id.account_email))
        // The backup offer follows.
        assertEquals(app.getString(R.string.account_consent_title), shadowOf(dialog()).title)
    }

    @Test fun signInFailuresSayWhy() {
        callback(Uri.parse("noscroll://connect?code=${Pkce.newState()}&state=${Pkce.newState()}"))
        assertEquals(app.getString(R.string.account_error_expired), ShadowToast.getTextOfLatestToast())
        val main = you()
        val link = signIn(main, "bo@example.org")
        val code = link.getQueryParameter("code")
        callback(Uri.parse("noscroll://connect?code=$code&state=${Pkce.newState()}"))
        assertEquals(app.getString(R.string.account_error_wrong_phone), ShadowToast.getTextOfLatestToast())
        server.users.getValue("bo@example.org").disabled = true
        callback(link)
        assertEquals(app.getString(R.string.account_error_disabled), text(main, R.id.account_status))
        server.users.getValue("bo@example.org").disabled = false
        // The same link again: the server spent the code on the refusal.
        callback(link)
        assertEquals(app.getString(R.string.account_error_invalid_grant), text(main, R.id.account_status))
        assertNull(TokenVault.get(app))
    }

    /** Job 2: sign out keeping, then deleting, this phone's backup. */
    @Test fun signOutKeepsOrDeletesTheBackup() {
        val main = signedIn("cy@example.org", scope = null)
        val device = server.devices.single()
        server.addDays(device, """{"days":[{"d":${today - 1},"r":1,"st":60}]}""")
        signOut(main, deleteBackup = false)
        assertNull(TokenVault.get(app))
        assertTrue("POST /api/noscroll/logout 200" in server.hits)
        assertEquals(1, device.days.size)
        assertTrue(main.get().findViewById<View>(R.id.account_sign_in).isShown)
        callback(signIn(main, "cy@example.org"))
        press(BUTTON_NEGATIVE)
        assertSame(device, server.devices.single())
        signOut(main, deleteBackup = true)
        assertTrue(device.days.isEmpty())
        assertNull(Account.snapshot(app))
    }

    @Test fun aTokenTheSiteRevokedSignsOut() {
        val main = signedIn("di@example.org", scope = null)
        server.revoke(TokenVault.get(app)!!)
        runJob(Jobs.STATUS)
        assertNull(TokenVault.get(app))
        assertEquals(app.getString(R.string.account_signed_out_by_site), text(main, R.id.account_notice_text))
    }

    /** Job 3: the offer, "Change", and the switch off (keep, then delete) and on again. */
    @Test fun backupConsentOnChangeAndOff() {
        val main = signedIn("ed@example.org", scope = R.id.consent_scope_all)
        val device = server.devices.single()
        assertEquals("all", device.consent!!.scope)
        click(main, R.id.account_change)
        choose(R.id.consent_scope_totals)
        assertEquals("totals", device.consent!!.scope)
        server.addDays(device, """{"days":[{"d":${today - 1},"r":1,"st":60}]}""")
        click(main, R.id.account_backup)
        press(BUTTON_NEGATIVE) // "Keep it"
        assertNull(device.consent)
        assertEquals(1, device.days.size)
        click(main, R.id.account_backup)
        choose(R.id.consent_scope_all)
        assertEquals("all", device.consent!!.scope)
        click(main, R.id.account_backup)
        press(BUTTON_POSITIVE) // "Delete it too"
        assertNull(device.consent)
        assertTrue(device.days.isEmpty())
    }

    /** Job 4: "Back up now" sends the unsynced days; one too old for the server is rejected. */
    @Test fun backUpNowSendsTheUnsyncedDays() {
        val main = signedIn("fi@example.org", scope = R.id.consent_scope_all)
        val device = server.devices.single()
        for (n in listOf(1, 2, 3, 100)) seedDay(today - n)
        server.retentionDays = 30
        click(main, R.id.account_back_up_now)
        runJob(Jobs.SYNC_SOON)
        assertEquals(setOf(today - 3, today - 2, today - 1), device.days.keys.map { it.toLong() }.toSet())
        assertTrue(Db.get(app).read { UsageRepo.dirtyDays(it, today) }.isEmpty())
        assertEquals(app.resources.getQuantityString(R.plurals.account_days_rejected, 1, 1), text(main, R.id.account_rejected))
        assertTrue(Jobs.isScheduled(app, Jobs.SYNC))
    }

    @Test fun syncRepostsConsentAndHalvesTooLargeBatches() {
        signedIn("gu@example.org", scope = R.id.consent_scope_all)
        val device = server.devices.single()
        for (n in 1..4) seedDay(today - n)
        // The site holds another scope than the phone posted, and takes one day per request.
        device.consent = StubServer.Consent(1, "totals", emptyList())
        val row = Db.get(app).read { UsageRepo.dayRow(it, today - 1)!! }
        val oneDay = SyncBatcher.request(
            SyncEnvelope(ZoneId.systemDefault().id, ActiveConfig.current().version, 5, 1, "all"), listOf(row), emptySet(), emptyMap(),
        ).json.length
        server.maxSyncBytes = oneDay + 10
        runJob(Jobs.SYNC_SOON)
        assertTrue("POST /api/noscroll/sync 409" in server.hits)
        runJob(Jobs.SYNC_SOON)
        assertEquals("all", device.consent!!.scope)
        assertEquals(4, device.days.size)
        assertTrue("POST /api/noscroll/sync 413" in server.hits)
        assertEquals(4, server.hits.count { it == "POST /api/noscroll/sync 200" })
        assertTrue(Db.get(app).read { UsageRepo.dirtyDays(it, today) }.isEmpty())
    }

    /** Job 5: another phone's days on the server fill the Week tab's "All phones". */
    @Test fun historyFillsAllPhones() {
        val other = server.addDevice("ha@example.org", "Old phone")
        server.addDays(other, """{"pk":["com.example.chat"],"days":[{"d":${today - 1},"r":1,"st":5400,"un":30,"a":[[0,1800,12,4]]}]}""")
        val main = signedIn("ha@example.org", scope = null)
        runJob(Jobs.HISTORY)
        Db.get(app).read { db ->
            assertEquals(listOf("Old phone"), HistoryRepo.devices(db).map { it.name })
            assertEquals(5400, HistoryRepo.days(db, today - 7, today).single().screenS)
            assertEquals(1800, HistoryRepo.apps(db, other.id, today - 1).single().fgS)
        }
        assertEquals("1", Kv.get(app, "history_done"))
        main.get().findViewById<ViewGroup>(R.id.tab_bar).getChildAt(1).performClick()
        idle()
        assertTrue(app.getString(R.string.week_all_phones) in StartApp.texts(main.get().window.decorView))
    }

    /** Job 6: app open and the STATUS job bring the backup turned off on the site, other phones, a disabled account. */
    @Test fun statusShowsServerOffOtherPhonesAndDisabled() {
        signedIn("io@example.org", scope = R.id.consent_scope_all)
        val device = server.devices.single()
        device.consent = null
        server.addDays(server.addDevice("io@example.org", "Tablet"), """{"days":[{"d":${today - 1},"r":1,"st":60}]}""")
        Account.update(app) { it.copy(lastStatusMs = 0) } // the last status is old
        val main = you()
        assertTrue(main.get().findViewById<View>(R.id.account_server_off).isShown)
        assertFalse(Account.snapshot(app)!!.consent.on)
        assertTrue(main.get().findViewById<View>(R.id.account_history).isShown)
        server.users.getValue("io@example.org").disabled = true
        runJob(Jobs.STATUS)
        assertTrue(main.get().findViewById<View>(R.id.account_disabled).isShown)
        assertTrue(Account.isSignedIn(app))
    }

    /** Job 7: the CONFIG job takes a newer rules version; 304 keeps it; auto-update off asks nothing. */
    @Test fun rulesUpdate() {
        server.config = """{"schema":1,"version":7}"""
        you()
        runJob(Jobs.CONFIG)
        assertEquals(7, ActiveConfig.current(app).version)
        assertTrue(app.getString(R.string.you_rules_version, 7) in StartApp.texts(you().get().window.decorView))
        Jobs.fetchConfig(app)
        runJob(Jobs.CONFIG)
        assertEquals("GET /api/noscroll/config 304", server.hits.last())
        assertEquals(7, ActiveConfig.current(app).version)
        app.getSharedPreferences("noscroll", Context.MODE_PRIVATE).edit().putBoolean(YouPage.KEY_RULES_AUTO_UPDATE, false).commit()
        val asked = server.hits.size
        Jobs.fetchConfig(app)
        runJob(Jobs.CONFIG)
        assertEquals(asked, server.hits.size)
    }

    // ---- helpers ----

    /** Waits out the account threads and the main looper; a thread still busy after 10 s fails the test. */
    private fun idle() = repeat(3) {
        // The main looper keeps running while the account threads finish: a task there may wait on it.
        for (f in listOf(Account.io.submit {}, Account.bg.submit {})) await("the account threads") { f.isDone }
        StartApp.settle()
    }

    private fun you(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("tab", "you"),
    ).setup().also { opened += it; idle() }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    private fun click(main: ActivityController<MainActivity>, id: Int) {
        main.get().findViewById<View>(id).performClick()
        idle()
    }

    /** Picks a scope in the consent sheet and saves it. */
    private fun choose(scope: Int) {
        dialog().findViewById<RadioButton>(scope).performClick()
        press(BUTTON_POSITIVE)
    }

    private fun text(main: ActivityController<MainActivity>, id: Int): String? =
        main.get().findViewById<TextView>(id).takeIf { it.isShown }?.text?.toString()

    /** "Sign in", the connect page's form filled in as its script does from the fragment; its link. */
    private fun signIn(main: ActivityController<MainActivity>, email: String): Uri {
        click(main, R.id.account_sign_in)
        press(BUTTON_POSITIVE)
        val page = shadowOf(main.get()).nextStartedActivity.data!!
        val url = page.toString().substringBefore('#')
        assertEquals("${server.base}/noscroll/connect", url)
        assertTrue("name=email" in http(url))
        val p = page.encodedFragment!!.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val html = http(url, "email=${URLEncoder.encode(email, "UTF-8")}&c=${p["c"]}&s=${p["s"]}&client=${p["client"]}")
        return Uri.parse(Regex("href=\"(noscroll:[^\"]+)\"").find(html)!!.groupValues[1].replace("&amp;", "&"))
    }

    /** Signed in through the You tab, with the backup offer taken with [scope] or declined (null). */
    private fun signedIn(email: String, scope: Int?): ActivityController<MainActivity> {
        val main = you()
        callback(signIn(main, email))
        if (scope == null) press(BUTTON_NEGATIVE) else choose(scope)
        return main
    }

    /** The browser following the link back into the app. */
    private fun callback(uri: Uri) {
        Robolectric.buildActivity(AuthCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).create()
        idle()
    }

    private fun signOut(main: ActivityController<MainActivity>, deleteBackup: Boolean) {
        click(main, R.id.account_sign_out)
        find(dialog().window!!.decorView, CheckBox::class.java)!!.isChecked = deleteBackup
        press(BUTTON_POSITIVE)
    }

    private fun <T : View> find(v: View, cls: Class<T>): T? = if (cls.isInstance(v)) cls.cast(v)
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), cls) } }

    /** A sealed day of an hour's use, not yet synced. */
    private fun seedDay(d: Long) = Db.get(app).write {
        it.execSQL(
            "INSERT OR REPLACE INTO day(day, tz, screen_s, goal_screen_s, goal_social_s, goal_unlocks, complete, rev, synced_rev, updated_ms) " +
                "VALUES (?, 'UTC', 3600, 0, 0, 0, 1, 1, 0, 0)",
            arrayOf<Any>(d),
        )
    }

    /** Runs job [id] as NsJobService does, once the app has queued it. */
    private fun runJob(id: Int) {
        assertTrue("job $id queued", Jobs.isScheduled(app, id))
        if (id != Jobs.SYNC) Jobs.cancel(app, id)
        val service = Robolectric.buildService(NsJobService::class.java).create().get()
        @Suppress("UNCHECKED_CAST")
        val work = NsJobService::class.java.getDeclaredMethod("workFor", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(service, id) as (Context) -> Unit
        ActiveConfig.load(app)
        work(app)
        idle()
    }

    private fun http(url: String, form: String? = null): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 10_000; readTimeout = 15_000 }
        if (form != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        return c.inputStream.use { String(it.readBytes()) }
    }
}
