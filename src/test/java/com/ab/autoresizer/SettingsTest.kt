/*
 * Drives the settings screen as a user would: each test opens the dashboard, clicks its settings
 * entry, builds SettingsActivity from the intent that click started, then clicks buttons and radio
 * options. It then checks the labels and the settings kept on SettingsActivity's class. Owned
 * purchases come from BillingClient's companion map, which buy() fills and tearDown empties, so
 * premium options work only after a test buys. Several checks reach past the screen, into the
 * network rule, image compression, drive sign-ins and the app language.
 */
package com.ab.autoresizer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ab.autoresizer.activities.ConnectDropBoxActivity
import com.ab.autoresizer.activities.ConnectGoogleDriveActivity
import com.ab.autoresizer.activities.ConnectNASActivity
import com.ab.autoresizer.activities.ConnectOneDriveActivity
import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.background.Files
import com.ab.autoresizer.database.DatabaseHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.dropbox.DropBoxAPI
import com.ab.autoresizer.google.GoogleDrive
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.onedrive.OneDrive
import com.ab.autoresizer.utils.BOTH
import com.ab.autoresizer.utils.DATA
import com.ab.autoresizer.utils.NASConfig
import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.WIFI
import com.ab.autoresizer.utils.isNetworkSettingsOkay
import com.android.billingclient.api.BillingClient
import com.dropbox.core.oauth.DbxCredential
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import signin.GoogleSignIn
import signin.MicrosoftSignIn
import java.io.File
import java.util.Locale

/** Job 8: the settings screen, opened from the dashboard drawer, and the app's language. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test class is built, so tearDown can put back the JVM default if a
     * language change in the test replaced it.
     */
    private val locale = Locale.getDefault()

    @After
    fun tearDown() {
        // ownedPurchases sits in BillingClient's companion object and so survives the test;
        // clearing it lets the next test start as a free user.
        BillingClient.ownedPurchases.clear()
        Locale.setDefault(locale)
    }

    /**
     * Storage permissions are granted before setup; the controller is returned so a test can later
     * pause and resume the dashboard.
     */
    private fun dashboard(): ActivityController<DashboardActivity> {
        grantStorage(app)
        return Robolectric.buildActivity(DashboardActivity::class.java).setup()
    }

    /**
     * Robolectric only records the activity the click asks for, so the test checks that intent's
     * target and then builds SettingsActivity from it by hand.
     */
    private fun openSettings(dashboard: Activity): SettingsActivity {
        dashboard.findViewById<View>(R.id.settingsNav).performClick()
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    /**
     * Clicks the index-th child of the group, which is the index-th option only while every radio
     * button sits directly in the group.
     */
    private fun Activity.choose(group: Int, index: Int) = findViewById<RadioGroup>(group).getChildAt(index).performClick()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * getLatestDialog keeps returning the last dialog shown until ShadowDialog.reset, which is why
     * the premium test resets it after buying, before its final check.
     */
    private fun offered() = ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.getPremium) != null

    @Test
    fun settingsShowEverySettingAndChangesTakeEffect() {
        // Premium first, so the drive buttons act instead of offering the purchase (the second
        // test shows this for Google Drive); then each of the four drives is made to look
        // connected.
        buy()
        GoogleSignIn.signInTestAccount(app)
        SettingsActivity.googleConnected = true
        MicrosoftSignIn.signInTestAccount(app)
        Prefs.putString("DropboxHost", "127.0.0.1:1") // the token revoke on disconnect stays here
        Prefs.putString("DbxCredential", Gson().toJson(DbxCredential("token", Long.MAX_VALUE, "refresh", "key")))
        SettingsActivity.nas = NASConfig("127.0.0.1", "user", "pass")
        val dashboard = dashboard()
        val settings = openSettings(dashboard.get())
        assertEquals("Not chosen", settings.text(R.id.sdCardPathText))
        assertTrue((settings.findViewById<RadioGroup>(R.id.backUpOnGroup).getChildAt(0) as RadioButton).isChecked)

        // each drive: disconnect, then connect opens its screen
        val drives = listOf(R.id.googleDriveButton to ConnectGoogleDriveActivity::class.java, R.id.oneDriveButton to
            ConnectOneDriveActivity::class.java, R.id.dropBoxButton to ConnectDropBoxActivity::class.java, R.id.nasButton to ConnectNASActivity::class.java)
        // With a drive connected, the first click disconnects it and relabels the button; the
        // second click, now on Connect, must start that drive's own connect screen.
        for ((button, screen) in drives) {
            assertEquals("Disconnect", settings.text(button))
            settings.click(button)
            assertEquals("Connect", settings.text(button))
            settings.click(button)
            assertEquals(screen.name, shadowOf(settings).nextStartedActivity.component?.className)
        }
        // After the dashboard has been paused and resumed, each drive must read as signed out
        // through its own API, and the NAS settings and both connected flags must be cleared.
        dashboard.pause().resume()
        assertFalse(GoogleDrive(app).isSignIn(app) || OneDrive(app).isSignInSync() || DropBoxAPI.isLogin() || SettingsActivity.nas != null)
        assertFalse(SettingsActivity.googleConnected || SettingsActivity.oneDriveConnected)

        // the backup network rule reads the choice
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Cellular only: the default first option turns backup down here, as WIFI does in
        // backupNetworkRule, while the second option allows it.
        assertFalse(isNetworkSettingsOkay(app))
        settings.choose(R.id.backUpOnGroup, 1)
        assertTrue(isNetworkSettingsOkay(app))

        // replacing the original: compression keeps only the compressed copy
        settings.choose(R.id.saveStrategyGroup, 1)
        DatabaseHelper.getDaoSession().imageDao.deleteAll()
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/Set/p.jpg").apply { parentFile!!.mkdirs() }
        writeJpeg(photo, 320, 240)
        // Files.compressImage must report success and, with save strategy option 1, leave the
        // original photo deleted.
        val result = runBlocking { Files.compressImage(app, Image(originalName = photo.name, originalPath = photo.path, originalSize = photo.length())) }
        assertEquals(Files.COMPRESSED_SUCCESSFULLY, result.second)
        assertFalse(photo.exists())

        // Background notifications start on, so one click turns them off.
        settings.click(R.id.backgroundNotificationsSwitch)
        assertFalse(SettingsActivity.backgroundNotifications)

        settings.click(R.id.chooseSdCardButton)
        val picker = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")
        // The picker's answer is fed back as if the user picked an SD card root; the raw URI is
        // stored, while the label shows it decoded, so the trailing %3A appears as a colon:
        // ".../tree/1234-5678:".
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.toString(), SettingsActivity.sdCardPath)
        assertEquals(Uri.decode(tree.toString()), settings.text(R.id.sdCardPathText))
    }

    @Test
    fun premiumSettingsOfferThePurchaseToAFreeUser() {
        val settings = openSettings(dashboard().get())
        // As a free user, each premium control here shows the purchase dialog and leaves its value
        // unchanged: sync strategy and save location stay 0, auto sync stays off, and Google Drive
        // starts no screen.
        settings.choose(R.id.syncStrategyGroup, 1)
        assertTrue(offered())
        settings.click(R.id.autoSyncSwitch)
        settings.choose(R.id.saveLocationGroup, 1)
        settings.click(R.id.googleDriveButton)
        assertEquals(listOf(0, false, 0), listOf(SettingsActivity.syncStrategy, SettingsActivity.autoSync, SettingsActivity.saveLocation))
        assertNull(shadowOf(settings).nextStartedActivity)

        buy()
        ShadowDialog.reset()
        settings.choose(R.id.syncStrategyGroup, 1)
        settings.click(R.id.autoSyncSwitch)
        settings.choose(R.id.saveLocationGroup, 2)
        val picker = shadowOf(settings).nextStartedActivityForResult
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures")
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(listOf(1, true, 2), listOf(SettingsActivity.syncStrategy, SettingsActivity.autoSync, SettingsActivity.saveLocation))
        assertEquals(tree.toString(), SettingsActivity.saveLocationPath)
        settings.click(R.id.googleDriveButton)
        assertEquals(ConnectGoogleDriveActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        assertFalse(offered())
    }

    @Test
    fun choosingFrenchShowsTheSettingsAndTheRestartedDashboardInFrench() {
        val dashboard = dashboard()
        val settings = openSettings(dashboard.get())
        // The radio index is looked up in the language-code array, so the test does not depend on
        // where French sits in the list.
        val french = app.resources.getStringArray(R.array.settings_language_codes).indexOf("fr")
        assertEquals("Français", (settings.findViewById<RadioGroup>(R.id.languageGroup).getChildAt(french) as RadioButton).text)
        settings.choose(R.id.languageGroup, french)
        assertEquals("fr", AppLocale.getLanguage(app))
        // A SettingsActivity built after the choice must already use French strings.
        assertEquals("Non connecté", Robolectric.buildActivity(SettingsActivity::class.java).setup().get().text(R.id.oneDriveStatus))

        // On resume the dashboard finishes itself and starts a new DashboardActivity; the new one,
        // built from that intent, must run in French, and its OneDrive text is polled until it is
        // translated.
        dashboard.pause().resume()
        assertTrue(dashboard.get().isFinishing)
        val restart = shadowOf(dashboard.get()).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, restart.component?.className)
        val again = Robolectric.buildActivity(DashboardActivity::class.java, restart).setup().get()
        assertEquals("fr", AppLocale.getLanguageCurrent(again))
        waitFor { again.text(R.id.oneDriveText) == "Connecter OneDrive" }
        assertFalse(again.isFinishing)
    }

    /**
     * Each step changes either the active transport or backUpOn and checks the rule: Wi-Fi passes
     * under the default and BOTH; cellular passes under BOTH and DATA but not WIFI; Bluetooth
     * fails even under BOTH.
     */
    @Test
    fun backupNetworkRule() {
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(isNetworkSettingsOkay(app))
        SettingsActivity.backUpOn = BOTH
        assertTrue(isNetworkSettingsOkay(app))
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertTrue(isNetworkSettingsOkay(app))
        SettingsActivity.backUpOn = WIFI
        assertFalse(isNetworkSettingsOkay(app))
        SettingsActivity.backUpOn = DATA
        assertTrue(isNetworkSettingsOkay(app))
        onNetwork(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        SettingsActivity.backUpOn = BOTH
        assertFalse(isNetworkSettingsOkay(app))
    }
}
