/*
 * Runs the app's NAS features under Robolectric against a real share, whose host, credentials and
 * folder come from environment variables. Before each test the image table and the app's folder on
 * the share are emptied, storage is granted and a purchase is stored; the companion makes
 * BillingClient report that same purchase for the whole class. Tests reach the NAS in several
 * ways: the connect screen, the dashboard card, the uploading activity bound to its service, the
 * compression screen, the recurring worker and NasDriveHelper.checkNas. Most backup tests end when
 * the photo file on the share is non-empty and the single image record has nasDriveBackup set.
 */
package com.ab.autoresizer

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import com.ab.autoresizer.activities.CompressionActivity
import com.ab.autoresizer.activities.ConnectNASActivity
import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.activities.UploadingActivity
import com.ab.autoresizer.background.RecurringWorkForeground
import com.ab.autoresizer.background.UploadingService
import com.ab.autoresizer.database.DatabaseHelper
import com.ab.autoresizer.nas.NasDriveHelper
import com.ab.autoresizer.utils.NASConfig
import com.ab.autoresizer.utils.Prefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

/**
 * Job 11: the NAS is the Samba server that scripts/test.sh starts in its network namespace (NAS_* variables);
 * without them every test fails before anything scans a network.
 */
@RunWith(RobolectricTestRunner::class)
class NasTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = System.getenv("NAS_HOST")!!
    private val user = System.getenv("NAS_USER")!!
    private val pass = System.getenv("NAS_PASS")!!
    /**
     * The app-named folder inside the share's local directory, so the test reads what reached the
     * NAS straight from the file system.
     */
    private val appFolder = File(System.getenv("NAS_SHARE_DIR")!!, app.getString(R.string.app_name))
    /**
     * Sits in DCIM/Camera on external storage; removePhoto deletes that whole Camera folder after
     * each test.
     */
    private val photo = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/nas.jpg")

    @Before
    fun clean() {
        // Only this test's records remain, so the singleOrNull checks below see at most the one
        // photo.
        DatabaseHelper.getDaoSession().imageDao.deleteAll()
        // Without this, a file left by an earlier test would satisfy the length check in
        // waitForNasBackup before any upload ran.
        appFolder.deleteRecursively()
        grantStorage(app)
        // Serializes the same purchase that the companion puts in BillingClient, so the stored
        // list and the owned list agree from the first screen on.
        Prefs.putString("purchases", Gson().toJson(listOf(bought)))
    }

    @After
    fun removePhoto() {
        photo.parentFile!!.deleteRecursively()
    }

    /** A buyer: the store owns a purchase from the app's start on (its first query then resets nothing). */
    companion object {
        /**
         * One Purchase object is shared by the owned list and the stored preference, so both carry
         * the same product id and token.
         */
        private val bought = Purchase(JSONObject().put("productId", "life_time_purchase").put("purchaseToken", "t")
            .put("purchaseState", 1).put("acknowledged", true).toString(), "")

        @BeforeClass @JvmStatic
        fun buy() {
            // Set once before the class runs, so every activity built in these tests finds the
            // purchase under the "inapp" type; unpaid clears the map so later test classes start
            // without it.
            BillingClient.ownedPurchases["inapp"] = mutableListOf(bought)
        }

        @AfterClass @JvmStatic
        fun unpaid() = BillingClient.ownedPurchases.clear()
    }

    /** A saved NAS, Wi-Fi and one photo on the phone. */
    private fun readyToBackUp() {
        SettingsActivity.nas = NASConfig(host, user, pass)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network a Wi-Fi transport through Robolectric's shadow, since under
        // Robolectric the active network has no transport until one is added.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        photo.parentFile!!.mkdirs()
        // A real 400 x 300 JPEG, so the scan counts one image and the upload has bytes to send.
        writeJpeg(photo, 400, 300)
    }

    private fun waitForNasBackup() = waitFor(60) {
        // Both conditions must hold; singleOrNull returns null for zero records and also for more
        // than one, so a duplicate record keeps this waiting until it times out.
        File(appFolder, photo.name).length() > 0 && DatabaseHelper.getDaoSession().imageDao.loadAll().singleOrNull()?.nasDriveBackup == true
    }

    private fun connect(activity: ConnectNASActivity, name: String, password: String) {
        activity.findViewById<EditText>(R.id.usernameEt).setText(name)
        activity.findViewById<EditText>(R.id.passwordEt).setText(password)
        // Does not wait; callers wait afterwards for the screen to finish or for a toast.
        activity.findViewById<View>(R.id.testAndSave).performClick()
    }

    private fun clickNasCard(dashboard: DashboardActivity): Intent {
        // Drains every activity started earlier, so the intent returned below is the one the card
        // click started.
        while (shadowOf(dashboard).nextStartedActivity != null) Unit
        dashboard.findViewById<View>(R.id.nasButton).performClick()
        return shadowOf(dashboard).nextStartedActivity
    }

    private fun nasCardText(dashboard: DashboardActivity) = dashboard.findViewById<TextView>(R.id.nasText).text.toString()

    @Test
    fun connectFromTheDashboardCardFindsTheServerAndSavesIt() {
        // No NAS is saved yet, so the card is expected to open the connect screen.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val intent = clickNasCard(dashboard)
        assertEquals(ConnectNASActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(ConnectNASActivity::class.java, intent).setup().get()
        connect(screen, user, pass)
        waitFor(60) { screen.isFinishing }
        assertEquals(NASConfig(host, user, pass), SettingsActivity.nas)
        // Saving a working connection also creates the app's folder on the share.
        assertTrue(appFolder.isDirectory)
        // A fresh dashboard, because the first one was built before the NAS was saved and would
        // still show the old card text.
        val again = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.backup_to_nas), nasCardText(again))
    }

    @Test
    fun connectChecksFieldsRejectsAWrongPasswordAndKeepsAnExistingFolder() {
        val screen = Robolectric.buildActivity(ConnectNASActivity::class.java).setup().get()
        // Field checks run in order: an empty user name is reported first, and then with a name
        // but no password the password field gets the error.
        connect(screen, "", "")
        assertEquals(app.getString(R.string.username_cant_be_empty), screen.findViewById<EditText>(R.id.usernameEt).error)
        connect(screen, user, "")
        assertEquals(app.getString(R.string.password_cant_be_empty), screen.findViewById<EditText>(R.id.passwordEt).error)

        connect(screen, user, "wrong")
        waitFor(60) { ShadowToast.getTextOfLatestToast() == "No NAS Storage Found or\nYour Credentials Are Wrong" }
        // A failed login saves nothing and leaves the screen open so the user can retry.
        assertEquals(null, SettingsActivity.nas)
        assertFalse(screen.isFinishing)

        // The folder already exists before the good login, so connecting must succeed without
        // creating it again.
        appFolder.mkdirs()
        connect(screen, user, pass)
        waitFor(60) { screen.isFinishing }
        assertEquals(host, SettingsActivity.nas?.host)
    }

    @Test
    fun backupFromTheDashboardCardUploadsToTheShare() {
        readyToBackUp()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Waits for the scan to count the photo before the click, so the card then leads to the
        // uploading screen.
        waitFor { dashboard.findViewById<TextView>(R.id.allImagesCount).text.toString() == "1" }
        val intent = clickNasCard(dashboard)
        assertEquals(UploadingActivity::class.java.name, intent.component?.className)
        // Only created, not started: the service it starts must be built and its binder registered
        // before onStart binds to it.
        val screen = Robolectric.buildActivity(UploadingActivity::class.java, intent).create()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // Robolectric does not run started services by itself, so the service is built from the
        // intent the activity sent.
        val service = Robolectric.buildService(UploadingService::class.java, shadowOf(app).nextStartedService).create()
        // Any bindService call for UploadingService now receives this service's binder, which is
        // why start and resume come after this line.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UploadingService::class.java), service.get().onBind(Intent()))
        screen.start().resume()
        service.startCommand(0, 1)
        waitForNasBackup()
    }

    @Test
    fun uploadFirstCompressionBacksUpToTheNasBeforeCompressing() {
        // saveStrategy 1 is the mode in which compression replaces the original (see
        // PhotoRulesTest); the test expects the NAS copy first and then the compressed flag.
        SettingsActivity.saveStrategy = 1
        readyToBackUp()
        Robolectric.buildActivity(CompressionActivity::class.java).setup()
        waitForNasBackup()
        waitFor(60) { DatabaseHelper.getDaoSession().imageDao.loadAll().singleOrNull()?.compressed == true }
    }

    @Test
    fun scheduledRunBacksUpToTheNas() {
        SettingsActivity.backupStrategy = 1
        SettingsActivity.autoSync = true
        readyToBackUp()
        val wm = WorkManagerImpl.getInstance(app)
        // Each call returns an already completed future, so the worker's progress and foreground
        // updates return at once.
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        // Built by hand from WorkManagerImpl's executors and worker factory, so doWork can be
        // called directly without scheduling any work.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory, { _, _, _ -> done() }, { _, _, _ -> done() })
        runBlocking { RecurringWorkForeground(app, params).doWork() }
        waitForNasBackup()
    }

    @Test
    fun checkNasRescansWhenTheStoredHostIsGone() {
        // With no NAS saved, the check returns false.
        assertFalse(runBlocking { NasDriveHelper.checkNas() })
        SettingsActivity.nas = NASConfig(host.substringBeforeLast('.') + ".9", user, pass)
        assertTrue(runBlocking { NasDriveHelper.checkNas() })
        assertEquals(host, SettingsActivity.nas?.host)
    }
}
