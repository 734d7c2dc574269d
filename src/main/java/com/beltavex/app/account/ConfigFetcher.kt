package com.beltavex.app.account

import android.content.Context
import com.beltavex.app.BuildConfig
import com.beltavex.app.Prefs
import com.beltavex.app.config.ActiveConfig
import com.beltavex.app.config.ConfigCache
import com.beltavex.app.core.ConfigParser
import com.beltavex.app.core.Route
import com.beltavex.app.core.SyncAction
import com.beltavex.app.data.Db
import com.beltavex.app.ui.YouPage

/** The CONFIG job: fetches the rules config into [ConfigCache] unless auto-update is off. */
object ConfigFetcher {
    const val CONFIG_PATH = "/api/noscroll/config"

    fun run(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(YouPage.KEY_RULES_AUTO_UPDATE, true)) return
        val db = Db.get(app)
        val etag = db.read { ConfigCache.read(it) }?.etag?.takeIf { it.isNotEmpty() }
        // Sends the token when signed in, anonymous otherwise.
        val r = Api.call(
            app, Route.CONFIG, "GET", CONFIG_PATH,
            headers = if (etag == null) emptyMap() else mapOf("If-None-Match" to etag),
            auth = false, optionalAuth = true,
        )
        val now = System.currentTimeMillis()
        when (r.action) {
            SyncAction.OK -> {
                val body = r.body ?: return
                val config = ConfigParser.parse(body, BuildConfig.VERSION_CODE).config ?: return
                db.write {
                    ConfigCache.store(
                        it, config.version, r.header("ETag") ?: "", body,
                        r.header("X-Config-Tester") == "1", now,
                    )
                }
                ActiveConfig.reload(app)
                Account.changed(app)
            }
            SyncAction.NOT_MODIFIED -> db.write { ConfigCache.touch(it, now) }
            else -> Unit
        }
    }
}
