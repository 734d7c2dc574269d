package com.beltavex.app.account

import android.content.Context
import com.beltavex.app.core.HistoryParser
import com.beltavex.app.core.Route
import com.beltavex.app.core.SyncAction
import com.beltavex.app.data.Db
import com.beltavex.app.data.HistoryRepo
import com.beltavex.app.data.Kv

/**
 * The HISTORY job: pages the other phones' days into [HistoryRepo] and sets history_done once
 * the last page is in. A failure leaves history_done unset; the job is not rescheduled.
 */
object HistoryImport {
    const val HISTORY_PATH = "/api/noscroll/history"

    /** Most pages one run follows. */
    private const val MAX_PAGES = 100

    fun run(context: Context) {
        val app = context.applicationContext
        val gen = Account.session(app)?.gen ?: return
        val db = Db.get(app)
        if (db.read { Kv.get(it, Kv.HISTORY_DONE) } != null) return
        var cursor: Int? = null
        for (i in 0 until MAX_PAGES) {
            val path = if (cursor == null) HISTORY_PATH else "$HISTORY_PATH?cursor=$cursor"
            val r = Api.call(app, Route.HISTORY, "GET", path, generation = gen)
            when (r.action) {
                SyncAction.OK -> Unit
                SyncAction.SIGN_OUT -> { Account.onTokenInvalid(app, gen); return }
                SyncAction.ACCOUNT_DISABLED -> { Account.markDisabled(app, gen); return }
                else -> return
            }
            val page = HistoryParser.parse(r.body ?: return) ?: return
            db.write { HistoryRepo.putPage(it, page) }
            val next = page.next
            if (next == null) {
                db.write { Kv.put(it, Kv.HISTORY_DONE, "1") }
                Account.changed(app)
                return
            }
            // A cursor that does not grow would loop over the same pages.
            if (cursor != null && next <= cursor) return
            cursor = next
        }
    }
}
