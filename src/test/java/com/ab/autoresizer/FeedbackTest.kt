/*
 * Starts an OurAppsServer for each test, points the app at it through the "OurAppsUrl" setting,
 * and drives the feedback mail, rate-us and our-apps screens from the dashboard drawer. Results
 * are read from the intents Robolectric records. The rate-us schedule is checked by counting the
 * shown dialogs that carry a rate button. tearDown stops the server so each test gets a fresh one.
 */
package com.ab.autoresizer

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.activities.FeedbackActivity
import com.ab.autoresizer.activities.OurAppsActivity
import com.ab.autoresizer.dialog.RateUsDialog
import com.ab.autoresizer.utils.Prefs
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import servers.OurAppsServer

/** Job 14: feedback mail, the rate-us dialog, the our-apps list with its store links. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: OurAppsServer

    /**
     * One app entry as JSON; its image URL also points at the test server, so image loads stay
     * local.
     */
    private fun ourApp(link: String, created: String) = """{"AndroidLink":"$link","AppsOrder":1,"CreatedDate":"$created",
        "Description":"","IosLink":"","OurAppsID":1,"OurAppsImage":"${server.url}.png","Tiltle":"$link"}"""

    @Before
    fun setUp() {
        grantStorage(app)
        // The list also holds this app's own package, which the screen drops, so two entries
        // remain, the newer one first.
        server = OurAppsServer()
        // the day comes before the month: 20 January, then 5 March
        server.appsJson = "[" + ourApp("com.example.older", "2021-20-01T10:00:00.000") + "," +
            ourApp(app.packageName, "2021-30-12T10:00:00.000") + "," + ourApp("com.example.newer", "2021-05-03T10:00:00.000") + "]"
        Prefs.putString("OurAppsUrl", server.url)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Clicks the entry, takes the intent it started, checks the target class, then builds that
     * screen from the same intent.
     */
    private fun <T : Activity> open(from: Activity, entry: Int, screen: Class<T>): T {
        from.findViewById<View>(entry).performClick()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * ShadowDialog keeps every dialog shown, so this count grows across the whole test.
     */
    private fun rateDialogs() = ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.rateButton) != null }

    @Test
    fun mailRateUsAndOurAppsFromTheDrawer() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val feedback = open(dashboard, R.id.contactNav, FeedbackActivity::class.java)
        feedback.findViewById<View>(R.id.emailButton).performClick()
        val chooser = shadowOf(feedback).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The feedback screen closes itself once it has started the mail chooser.
        assertTrue(feedback.isFinishing)

        dashboard.findViewById<View>(R.id.rateUsNav).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rateButton).performClick()
        assertEquals("market://details?id=${app.packageName}", shadowOf(dashboard).nextStartedActivity.dataString)

        val ourApps = open(dashboard, R.id.ourAppsNav, OurAppsActivity::class.java)
        val recycler = ourApps.findViewById<RecyclerView>(R.id.recycler)
        // Two items: three served, less this app's own entry.
        waitFor { recycler.adapter!!.itemCount == 2 }
        assertEquals(listOf("com.example.newer", "com.example.older"), ourApps.ourApps.map { it.AndroidLink })
        assertEquals(View.GONE, ourApps.findViewById<View>(R.id.loading).visibility)
        // Without an explicit measure and layout, no view holders are bound, and
        // findViewHolderForAdapterPosition would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.imageView).performClick()
        assertEquals("market://details?id=com.example.newer", shadowOf(ourApps).nextStartedActivity.dataString)
    }

    @Test
    fun rateUsComesOnEveryFifthStartUntilRatedOrRefusedAndAlwaysFromTheDrawer() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The dashboard's own start counts as the first. These three calls are starts two to four,
        // so no dialog appears; the call below is the fifth and shows one.
        repeat(3) { RateUsDialog(dashboard).show() } // the starts after the first
        assertEquals(0, rateDialogs())
        RateUsDialog(dashboard).show()
        assertEquals(1, rateDialogs())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.laterButton).performClick()
        // After "later", five more starts bring the next dialog: two in total.
        repeat(5) { RateUsDialog(dashboard).show() }
        assertEquals(2, rateDialogs())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.neverButton).performClick()
        // After "never", ten starts show nothing more, but the drawer entry still shows one.
        repeat(10) { RateUsDialog(dashboard).show() }
        assertEquals(2, rateDialogs())
        dashboard.findViewById<View>(R.id.rateUsNav).performClick()
        assertEquals(3, rateDialogs())
        // Only showing the dialog from the drawer starts no activity; the store link needs the
        // rate button.
        assertNull(shadowOf(dashboard).nextStartedActivity)
    }

    @Test
    fun ourAppsServerErrorShowsItsToast() {
        // The server answers with status 500, which the screen shows as the toast text, leaving
        // the list empty and the loading view hidden.
        server.failWith = 500
        val ourApps = Robolectric.buildActivity(OurAppsActivity::class.java).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "HTTP 500" }
        assertEquals(0, ourApps.ourApps.size)
        assertEquals(View.GONE, ourApps.findViewById<View>(R.id.loading).visibility)
    }
}
