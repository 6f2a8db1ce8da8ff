/*
 * Runs the dashboard under Robolectric with ad fill switched on or off through MobileAds.fill and
 * checks the ad flow around compression. Sliding the compress control first shows a loaded
 * interstitial, then the options dialog, then the watch-ad dialog. CompressionActivity starts only
 * once the main looper has run the reward. With no fill, nothing is shown and the flow goes on at
 * once. setUp and noFill reset the shared state each test touches.
 */
package com.ab.autoresizer

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ab.autoresizer.activities.CompressionActivity
import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.activities.PurchaseActivity
import com.ab.autoresizer.ads.AdManager
import com.ab.autoresizer.ads.FbAds
import com.ab.autoresizer.ads.WatchAdDialog
import com.ab.autoresizer.database.DatabaseHelper
import com.google.android.gms.ads.MobileAds
import com.ncorti.slidetoact.SlideToActView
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
import java.io.File

/** Job 13: banner, interstitial and rewarded ads through the stand-ins; WatchAdDialog. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Before
    fun setUp() {
        grantStorage(RuntimeEnvironment.getApplication())
        // An empty image table means the dashboard count comes only from the files a test writes.
        DatabaseHelper.getDaoSession().imageDao.deleteAll()
    }

    @After
    fun noFill() {
        // fill is global, so leaving it true would make later tests see loaded ads.
        MobileAds.fill = false
    }

    /**
     * Runs the main-looper tasks posted so far; the checks after a click depend on it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get().also { idle() }

    private fun slide(dashboard: DashboardActivity) {
        val slider = dashboard.findViewById<SlideToActView>(R.id.compressButton)
        // Calls the slide listener directly in place of a drag gesture.
        slider.onSlideCompleteListener!!.onSlideComplete(slider)
        idle()
    }

    @Test
    fun freeUserSeesTheInterstitialThenEarnsCompressionWithARewardedAd() {
        MobileAds.fill = true
        val dcim = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
        repeat(6) { writeJpeg(File(dcim, "ad$it.jpg")) }
        val dashboard = dashboard()
        waitFor { dashboard.findViewById<TextView>(R.id.allImagesCount).text.toString() == "6" }
        FbAds.getInterstitialAd() // set up at app start
        assertEquals(View.VISIBLE, dashboard.findViewById<ViewGroup>(R.id.adLayout).getChildAt(0).visibility)

        val interstitial = AdManager.getIAAd()
        assertTrue(interstitial.isLoaded)
        slide(dashboard)
        // A new reference shows that the shown interstitial was closed and a fresh one requested.
        assertNotSame(interstitial, AdManager.getIAAd()) // shown, closed, the next one requested
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.optionsLayout).getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.watchAd).performClick()
        // The activity is not started yet, because the reward is delivered by a posted task.
        assertNull(shadowOf(dashboard).nextStartedActivity)
        idle()
        assertEquals(CompressionActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutAnAdTheAppGoesOnAtOnce() {
        val dashboard = dashboard()
        assertEquals(View.GONE, dashboard.findViewById<ViewGroup>(R.id.adLayout).getChildAt(0).visibility)
        val interstitial = AdManager.getIAAd()
        slide(dashboard)
        // The same reference means no interstitial was shown and no new one was requested.
        assertSame(interstitial, AdManager.getIAAd())
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.optionsLayout))

        var rewarded = false
        WatchAdDialog(dashboard) { rewarded = true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.watchAd).performClick()
        idle()
        assertTrue(rewarded)
        WatchAdDialog(dashboard) { rewarded = false }
        // This dialog's callback would set rewarded to false; rewarded staying true below shows
        // that subscribe opens PurchaseActivity without granting the reward.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.subscribe).performClick()
        assertTrue(rewarded)
        assertEquals(PurchaseActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
    }
}
