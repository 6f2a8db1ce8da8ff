/*
 * Robolectric tests that check what a user can see and do with and without premium. The checks
 * cover the purchase screen, the dashboard, the feedback screen and the gallery adapter, all
 * against shared billing state kept in BillingClient and AppPurchase. Setup lets ads fill and runs
 * purchaseCheckDone, and teardown empties owned purchases and prices and turns approval and ad
 * fill off, so every test starts unpaid. own() records a purchase and refreshes AppPurchase before
 * any screen is built, because screens built afterwards see that refreshed state. The tests then
 * assert rows, toasts, dialogs, ad slots and settings for free, paying and lapsed users.
 */
package com.ab.autoresizer

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ab.autoresizer.activities.*
import com.ab.autoresizer.adapter.SectionAdapter
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.ads.AdManager
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.purchase.ShowPurchaseDialog
import com.ab.autoresizer.utils.NASConfig
import com.ab.autoresizer.utils.Prefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.MobileAds
import com.ncorti.slidetoact.SlideToActView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import signin.MicrosoftSignIn

/** Job 12: offers, buying, owned marks, premium gates, what losing premium resets, consuming the lifetime purchase. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    @Before
    fun startUnpaid() {
        grantStorage(RuntimeEnvironment.getApplication())
        MobileAds.fill = true // ads load: only their gates hide them
        purchaseCheckDone()
    }

    @After
    fun clearStore() {
        // These are static and outlive each test, so anything left here would make the next test
        // start as a paying user or with stale prices.
        BillingClient.ownedPurchases.clear()
        BillingClient.approvePurchases = false
        BillingClient.prices.clear()
        MobileAds.fill = false
    }

    private fun own(sku: String, type: String) {
        // The token is built from the SKU, so "x" gets "x-token" and two owned SKUs never share a
        // token.
        val json = JSONObject().put("productId", sku).put("purchaseToken", "$sku-token").put("purchaseState", 1)
        // getOrPut makes the list on first use of a type; calling own twice with the same type
        // appends, it does not replace.
        BillingClient.ownedPurchases.getOrPut(type) { mutableListOf() }.add(Purchase(json.toString(), ""))
        // Refreshing here puts the new purchase into AppPurchase.purchases before the test builds
        // any screen that reads it.
        runBlocking { AppPurchase.getAvailableSubsAndPurchases() }
    }

    /**
     * The rows come back in the order they are laid out, which is what the price-order assertions
     * rely on; an unfilled layout gives an empty list.
     */
    private fun rows(screen: Activity) = screen.findViewById<LinearLayout>(R.id.purchaseItemsLayout)
        .let { layout -> (0 until layout.childCount).map { layout.getChildAt(it) } }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)

    /**
     * Passes once the most recent toast has exactly this text; an earlier toast with the same text
     * does not count once a newer one replaces it.
     */
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Idling the main looper runs work posted during setup, so views are final before a test reads
     * them.
     */
    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun lastDialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun offersAreListedByPriceAndBuyingMarksTheOfferOwned() {
        // Prices are in micros, so 2_990_000 shows as "$2.99"; the one-year offer is the cheapest
        // here, which is why it is the first row below even though it is listed second.
        BillingClient.prices.putAll(mapOf(AppPurchase.three_month_subscription to 5_990_000L,
            AppPurchase.one_year_subscription to 2_990_000L, AppPurchase.life_time_purchase to 9_990_000L))
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        // Rows appear after the offers load, not during setup, so the test waits for all three.
        waitFor { rows(screen).size == 3 }
        assertEquals(listOf(R.string.twelve_months_subscription, R.string.three_months_subscription,
            R.string.lifetime_subscription).map { screen.getString(it) }, rows(screen).map { text(it, R.id.skuName).text.toString() })
        assertEquals(listOf("$2.99", "$5.99", "$9.99"), rows(screen).map { text(it, R.id.skuPrice).text.toString() })
        // Black names mark offers the user does not own yet.
        assertTrue(rows(screen).all { text(it, R.id.skuName).currentTextColor == Color.BLACK })

        // With approvePurchases still false, the first click must end in the cancel toast and
        // leave nothing owned.
        rows(screen)[0].findViewById<View>(R.id.purchaseButton).performClick()
        toast("Purchase Cancelled")
        BillingClient.approvePurchases = true
        rows(screen)[0].findViewById<View>(R.id.purchaseButton).performClick()
        toast("Purchase Completed Successfully")
        // The list rebuilds after a purchase, so the test waits until it has three rows again and
        // the bought row has turned white.
        waitFor { rows(screen).size == 3 && text(rows(screen)[0], R.id.skuName).currentTextColor == Color.WHITE }
        assertEquals(listOf(AppPurchase.one_year_subscription), AppPurchase.purchases.map { it.sku })
        // Only the bought offer changes colour; the three-month row stays black.
        assertEquals(Color.BLACK, text(rows(screen)[1], R.id.skuName).currentTextColor)

        // A second click on an owned offer is refused with a toast instead of starting another
        // purchase.
        rows(screen)[0].findViewById<View>(R.id.purchaseButton).performClick()
        toast("You Have Already Subscribed To This Plan")
        // Calls the listener directly with result code 6 and a null purchase list to reach the
        // error toast without going through a purchase flow.
        AppPurchase.activityPurchaseListener!!.onPurchasesUpdated(BillingResult(6), null)
        // Read right away with no wait, so the listener shows this toast before it returns.
        assertEquals("Couldn't Subscribe", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun freeUserMeetsEveryGate() {
        val dashboard = dashboard()
        // With ads filling, a free user gets exactly one ad view in the dashboard slot.
        assertEquals(1, dashboard.findViewById<ViewGroup>(R.id.adLayout).childCount)
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.premium).visibility)
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.scheduleCompressDiamondIcon).visibility)
        // A free user sees the diamond on the Google Drive check, where a paying user sees the
        // green check.
        assertEquals(R.drawable.ic_diamond, shadowOf(dashboard.findViewById<ImageView>(R.id.googleDriveCheck).drawable).createdFromResId)
        // Each premium feature opens the offer dialog, and choosing notNow closes it without
        // starting any screen.
        for (button in listOf(R.id.googleDriveButton, R.id.oneDriveButton, R.id.dropBoxButton, R.id.nasButton, R.id.scheduleCard)) {
            dashboard.findViewById<View>(button).performClick()
            lastDialog().findViewById<View>(R.id.notNow).performClick()
            assertNull(shadowOf(dashboard).nextStartedActivity)
        }
        // Choosing getPremium from the same dialog starts the purchase screen.
        dashboard.findViewById<View>(R.id.googleDriveButton).performClick()
        lastDialog().findViewById<View>(R.id.getPremium).performClick()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        // the premium offer comes by itself on every third start
        val shown = ShadowDialog.getShownDialogs().size
        ShowPurchaseDialog.showIfConditionVerify(dashboard)
        // The first direct call adds no dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        ShowPurchaseDialog.showIfConditionVerify(dashboard)
        // single() fails on zero or on several new dialogs, so the second call must add exactly
        // one, and that one must carry getPremium.
        assertNotNull(ShadowDialog.getShownDialogs().drop(shown).single().findViewById<View>(R.id.getPremium))

        // The feedback screen shows an ad to free users too.
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        assertEquals(1, feedback.findViewById<ViewGroup>(R.id.adLayout).childCount)
    }

    @Test
    fun payingUserPassesEveryGate() {
        own(AppPurchase.one_year_subscription, BillingClient.SkuType.SUBS)
        // A yearly subscription alone still leaves the premium button visible; it disappears only
        // once the lifetime purchase is owned.
        assertEquals(View.VISIBLE, dashboard().findViewById<View>(R.id.premium).visibility)
        // Cleared first so that only the lifetime purchase is owned for the rest of the test.
        BillingClient.ownedPurchases.clear()
        own(AppPurchase.life_time_purchase, BillingClient.SkuType.INAPP)
        val dashboard = dashboard()
        assertEquals(0, dashboard.findViewById<ViewGroup>(R.id.adLayout).childCount)
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.premium).visibility)
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.scheduleCompressDiamondIcon).visibility)
        assertEquals(R.drawable.ic_check_green, shadowOf(dashboard.findViewById<ImageView>(R.id.googleDriveCheck).drawable).createdFromResId)
        // For a paying user each drive button opens its connect screen directly, with no offer
        // dialog first.
        val drives = mapOf(R.id.googleDriveButton to ConnectGoogleDriveActivity::class.java, R.id.oneDriveButton to ConnectOneDriveActivity::class.java,
            R.id.dropBoxButton to ConnectDropBoxActivity::class.java, R.id.nasButton to ConnectNASActivity::class.java)
        for ((button, screen) in drives) {
            dashboard.findViewById<View>(button).performClick()
            assertEquals(screen.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        }
        dashboard.findViewById<View>(R.id.scheduleCard).performClick()
        // The schedule card now opens the strategy options instead of the premium offer.
        assertNotNull(lastDialog().findViewById<View>(R.id.optionsGroup))

        // no interstitial before the compress dialog, though one is loaded
        val ad = AdManager.getIAAd()
        assertTrue(ad.isLoaded)
        val slider = dashboard.findViewById<SlideToActView>(R.id.compressButton)
        // Calls the slide listener directly, as if the user had finished the slide.
        slider.onSlideCompleteListener!!.onSlideComplete(slider)
        shadowOf(Looper.getMainLooper()).idle()
        // The same interstitial object is still held afterwards, so it was neither shown nor
        // replaced.
        assertSame(ad, AdManager.getIAAd())
        assertNotNull(lastDialog().findViewById<View>(R.id.optionsLayout))

        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // A paying user gets no ad on the feedback screen either.
        assertEquals(0, feedback.findViewById<ViewGroup>(R.id.adLayout).childCount)
    }

    @Test
    fun losingPremiumResetsDrivesScheduleAndSaving() {
        // A three-month subscription is enough to count as premium while the settings below are
        // set.
        own(AppPurchase.three_month_subscription, BillingClient.SkuType.SUBS)
        SettingsActivity.googleConnected = true
        SettingsActivity.oneDriveConnected = true
        MicrosoftSignIn.signInTestAccount(RuntimeEnvironment.getApplication())
        SettingsActivity.nas = NASConfig("10.77.0.7", "nasuser", "naspass")
        SettingsActivity.backupStrategy = 7
        SettingsActivity.autoSync = true
        SettingsActivity.syncStrategy = 1
        SettingsActivity.saveLocation = 2
        SettingsActivity.saveLocationPath = "content://tree/primary:Pictures"
        // A lambda, so each call reads the settings as they are at that moment.
        val settings = { listOf(SettingsActivity.googleConnected, SettingsActivity.oneDriveConnected, SettingsActivity.nas != null,
            SettingsActivity.backupStrategy, SettingsActivity.autoSync, SettingsActivity.syncStrategy,
            SettingsActivity.saveLocation, SettingsActivity.saveLocationPath) }
        runBlocking { AppPurchase.getAvailableSubsAndPurchases() }
        // A refresh while premium is still owned changes none of the premium settings.
        assertEquals(listOf(true, true, true, 7, true, 1, 2, "content://tree/primary:Pictures"), settings())

        BillingClient.ownedPurchases.clear()
        runBlocking { AppPurchase.getAvailableSubsAndPurchases() }
        // With nothing owned, each premium setting goes back to its empty value: drives off, NAS
        // cleared, strategy 7 to 0, auto-sync off, and save location 0 with an empty path.
        assertEquals(listOf(false, false, false, 0, false, 0, 0, ""), settings())
        assertTrue(AppPurchase.purchases.isEmpty())
        // The Microsoft account signed in above is signed out as part of the reset.
        assertNull(MicrosoftSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()))
        // a periodic schedule is no premium feature and stays
        SettingsActivity.backupStrategy = 3
        runBlocking { AppPurchase.getAvailableSubsAndPurchases() }
        // Strategy 3 survives a refresh without premium, while strategy 7 was reset to 0 above.
        assertEquals(3, SettingsActivity.backupStrategy)
    }

    @Test
    fun consumeLifeTimeGivesTheLifetimePurchaseUp() {
        // A lifetime purchase is owned before the purchase screen opens.
        own(AppPurchase.life_time_purchase, BillingClient.SkuType.INAPP)
        val screen = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        waitFor { rows(screen).size == 3 }
        // The row is picked by its skuId rather than by position, because no prices are set here
        // to fix the order.
        rows(screen).first { text(it, R.id.skuId).text.toString() == AppPurchase.one_year_subscription }
            .findViewById<View>(R.id.purchaseButton).performClick()
        // Owning the lifetime offer blocks buying a subscription, with its own toast.
        toast("You Have Already Subscribed To Life Time Offer")

        AppPurchase.consumeLifeTime(screen)
        toast("Consumed")
        // After consuming, nothing is left in AppPurchase.purchases.
        assertTrue(AppPurchase.purchases.isEmpty())
    }

    @Test
    fun moreThanFiveSelectedImagesNeedAPurchaseOrAWatchedAd() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so the adapter gets a fragment that is already
        // in its host.
        val fragment = Fragment().also { host.supportFragmentManager.beginTransaction().add(it, "gallery").commitNow() }
        val images = (1..7).map { Image(originalPath = "/sdcard/DCIM/$it.jpg") }
        val free = SectionAdapter(fragment)
        // The first five selections succeed.
        assertTrue(images.take(5).all { free.imageSelect(it) == true })
        // The sixth returns null instead of a boolean and opens the dialog offering an ad.
        assertNull(free.imageSelect(images[5]))
        // Choosing to watch the ad, then idling the looper, lets the same sixth image be selected.
        lastDialog().findViewById<View>(R.id.watchAd).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, free.imageSelect(images[5]))

        own(AppPurchase.three_month_subscription, BillingClient.SkuType.SUBS)
        // A fresh adapter is built after the purchase, and it lets all seven images be selected
        // with no dialog.
        val paying = SectionAdapter(fragment)
        assertTrue(images.all { paying.imageSelect(it) == true })
    }
}
