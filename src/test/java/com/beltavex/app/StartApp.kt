package com.beltavex.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.beltavex.app.data.Db
import com.beltavex.app.stubs.StubKeyStore
import com.beltavex.app.stubs.StubServer
import com.beltavex.app.ui.TabBar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * The start command (README, "Start"): starts the stand-in server, launches the manifest's launcher
 * activity as Android would, saves a picture of what each screen shows under <build dir>/screens
 * and prints its text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        StubKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        // The account's calls and site pages go to the stand-in server, on a free port of this machine.
        val server = StubServer().start()
        app.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).edit().putString("server_url", server.base).commit()
        try { launch(app) } finally { server.stop() }
    }

    private fun launch(app: Application) {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(activityClass(launch), launch).setup()
        settle()

        // A fresh install opens onboarding over the main screen; a person goes through it.
        shadowOf(main.get()).nextStartedActivity?.let { next ->
            main.pause().stop()
            val onb = Robolectric.buildActivity(activityClass(next), next).setup()
            val forward = listOf(R.string.onb_continue, R.string.ui_skip, R.string.onb_save_goals,
                R.string.onb_get_started).map { app.getString(it) }
            var step = 0
            while (!onb.get().isFinishing && step < 20) {
                settle()
                val decor = onb.get().window.decorView
                show("onboarding-${++step}", decor)
                val b = views(decor).filterIsInstance<Button>().first { it.isShown && it.text in forward }
                // Held buttons wait out their hold, as a person reading them would.
                if (!b.isEnabled) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                b.performClick()
            }
            settle()
            onb.pause().stop().destroy()
            main.restart().resume()
            settle()
        }
        val bar = main.get().findViewById<ViewGroup>(R.id.tab_bar)
        for (i in TabBar.NAMES.indices) {
            bar.getChildAt(i).performClick()
            settle()
            show(TabBar.NAMES[i], main.get().window.decorView)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    companion object {
        /** Where the pictures go: the build directory's screens/ (target/screens by default). */
        val dir: File = File(File(StartApp::class.java.getResource("StartApp.class")!!.toURI())
            .parentFile.resolve("../../../.."), "screens").normalize()

        /** Runs the main looper until no other thread runs the app's code and nothing is posted. */
        fun settle() {
            val looper = shadowOf(Looper.getMainLooper())
            val me = Thread.currentThread()
            var quiet = 0
            val end = System.currentTimeMillis() + 30_000
            while (quiet < 5 && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                val reads = Db.reads as ThreadPoolExecutor
                val busy = reads.activeCount > 0 || reads.queue.isNotEmpty() ||
                    Thread.getAllStackTraces().any { (t, st) ->
                        t != me && st.any { it.className.startsWith("com.beltavex.app") && !it.className.startsWith("com.beltavex.app.stubs") }
                    }
                if (!looper.isIdle) { looper.idle(); quiet = 0 } else if (busy) quiet = 0 else quiet++
            }
        }

        /**
         * Saves [view] drawn 1080 px wide and [height] px high (null: as high as it needs) as
         * <dir>/<name>.png and prints the text it shows.
         */
        fun show(name: String, view: View, height: Int? = 2400): File {
            val w = 1080
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height ?: 0,
                    if (height == null) View.MeasureSpec.UNSPECIFIED else View.MeasureSpec.EXACTLY))
            val h = height ?: view.measuredHeight
            view.layout(0, 0, w, h)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            dir.mkdirs()
            val file = File(dir, "$name.png")
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $name ($file)")
            texts(view).forEach { println("  $it") }
            return file
        }

        /** [v] and every view under it, in layout order. */
        fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

        /** The texts of the visible TextViews under [v], in layout order. */
        fun texts(v: View): List<String> = views(v).filter { it is TextView && it.isShown }
            .mapNotNull { (it as TextView).text?.toString()?.takeIf { t -> t.isNotBlank() } }
    }
}
