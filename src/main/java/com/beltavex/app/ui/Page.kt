package com.beltavex.app.ui

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ScrollView
import com.beltavex.app.R
import com.beltavex.app.data.Db

/**
 * One of the top-level tabs. Each page owns the view you see while its tab is
 * selected and knows when that is.
 */
abstract class Page(val activity: Activity, val host: PageHost) {

    /** The builder every widget is made with. {@link build} adds the pieces. */
    val rows = Rows(activity)

    /** The page itself. Scrollable, because its content can be long. */
    val scroll: ScrollView =
        LayoutInflater.from(activity).inflate(R.layout.page, null, false) as ScrollView

    /**
     * The container that build() fills; scroll wraps it so long content can scroll.
     */
    val content: LinearLayout = scroll.findViewById(R.id.page_content)

    /** True between {@link show} and {@link hide}. */
    var visible = false
        private set

    private var built = false

    fun show() {
        // built is set before build() runs, so show() never builds a page twice, even if the first
        // build threw.
        if (!built) {
            built = true
            build()
        }
        visible = true
        // This runs on every show(), including one while the page is already visible.
        onShow()
    }

    fun hide() {
        // Does nothing unless the page is visible, so onHide() only ever follows a show().
        if (!visible) return
        visible = false
        onHide()
    }

    /**
     * Builds the page's content. Runs once, lazily: a tab you never open costs nothing.
     */
    protected abstract fun build()

    abstract fun onShow()
    open fun onHide() {}

    open fun saveState(out: Bundle) {}
    open fun restoreState(state: Bundle) {}

    /** {@link load}s in flight; a newer one keeps an older one from painting over it. */
    private var generation = 0

    // The load --------------------------------------------------------------
    //
    // Read on the DB executor, draw on the way back. A failed read draws
    // nothing, and so does a read that a newer one has replaced or whose
    // activity is gone.
    // -------------------------------------------------------------------------------------------------------

    protected fun <T> load(read: (SQLiteDatabase) -> T, draw: (T) -> Unit) {
        // Each load takes the next number. If a first load gets 1 and a second gets 2, the first
        // result arrives to find generation at 2 and is dropped.
        val mine = ++generation
        // A read that returns null is treated like one that threw a RuntimeException: nothing is
        // drawn.
        Db.get(activity).readAsync({ db -> try { read(db) } catch (e: RuntimeException) { null } }) { result ->
            if (result != null && mine == generation &&
                !activity.isFinishing && !activity.isDestroyed) draw(result)
        }
    }
}
