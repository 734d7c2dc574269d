/*
 * Checks the Pro surfaces of this website build: the Pro section on the You tab and the screen
 * opened by the pro link. The test opens MainActivity on the you tab through the tab extra and
 * checks the section's status line. It then resolves the browsable link through the package
 * manager to show that ProActivity claims it, and starts that activity with the same intent.
 * Finally it checks which lines show and which views are gone, and that pressing close finishes
 * the activity.
 */
package com.beltavex.app.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import com.beltavex.app.MainActivity
import com.beltavex.app.ProActivity
import com.beltavex.app.R
import com.beltavex.app.StartApp
import com.beltavex.app.StartApp.Companion.settle
import com.beltavex.app.ui.WeekPageTest.Companion.app
import com.beltavex.app.ui.WeekPageTest.Companion.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class ProActivityTest {

    @Test fun proSectionAndTheProLinkShowThisBuildsStatusAndFeatures() {
        WeekPageTest.fresh()
        val status = s(R.string.pro_status_website)
        val you = WeekPageTest.open(Intent(app, MainActivity::class.java).putExtra("tab", "you")).get()
        val section = WeekPageTest.texts(you)
        // The status line takes the place of the see-plans button; the section's texts serve as
        // the failure message.
        assertTrue(section.toString(), status in section && s(R.string.pro_see_plans) !in section)

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("noscroll://pro")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolution goes through the manifest's intent filters, so this fails if another activity
        // takes the pro link's scheme and host, or if none does.
        assertEquals(ProActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val pro = Robolectric.buildActivity(ProActivity::class.java, link).setup().also { settle() }.get()
        val shown = StartApp.texts(pro.window.decorView)
        for (line in listOf(status, s(R.string.pro_title_website), s(R.string.pro_features_title_website),
                s(R.string.pro_feature_focus), s(R.string.pro_feature_bedtime)))
            assertTrue("$line in $shown", line in shown)
        // Nothing is sold and no account is needed: no plans, refresh or sign-in.
        for (id in listOf(R.id.pro_plans, R.id.pro_refresh, R.id.pro_manage, R.id.pro_sign_in_box))
            assertEquals(View.GONE, pro.findViewById<View>(id).visibility)
        // Saves a picture of the pro screen under this name before close finishes the activity.
        StartApp.show("pro", pro.window.decorView)
        pro.findViewById<Button>(R.id.pro_close).performClick()
        assertTrue(pro.isFinishing)
    }
}
