package com.ab.autoresizer

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import com.ab.autoresizer.activities.CompressionActivity
import com.ab.autoresizer.activities.ConnectDropBoxActivity
import com.ab.autoresizer.activities.ConnectGoogleDriveActivity
import com.ab.autoresizer.activities.ConnectOneDriveActivity
import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.activities.UploadingActivity
import com.ab.autoresizer.background.RecurringWorkForeground
import com.ab.autoresizer.background.UploadingService
import com.ab.autoresizer.database.DatabaseHelper
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.dropbox.DropBoxAPI
import com.ab.autoresizer.dropbox.DropboxClientFactory
import com.ab.autoresizer.onedrive.OneDriveHelper
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.utils.Prefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.dropbox.core.android.AuthActivity
import com.dropbox.core.oauth.DbxCredential
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import servers.DropboxServer
import servers.GoogleDriveServer
import servers.GraphServer
import signin.GOOGLE_TEST_TOKEN
import signin.MICROSOFT_TEST_REFRESH_TOKEN
import signin.MICROSOFT_TEST_TOKEN
import signin.SignInActivity
import java.io.File
import java.util.UUID

/** Job 10: Google Drive, OneDrive and Dropbox: connect, back up, and refresh expired tokens. */
@RunWith(RobolectricTestRunner::class)
class CloudBackupTest {

    private val app = RuntimeEnvironment.getApplication()
    private val folder get() = app.getString(R.string.app_name)
    private lateinit var photo: File
    /** One service for the test's backups, kept alive between them as a bound service is. */
    private val service by lazy { Robolectric.buildService(UploadingService::class.java).create().get() }

    @Before
    fun setUp() {
        // the start's store query has answered (unpaid) and reset the drives and settings; then the user buys
        waitFor { Prefs.contains("SaveLocationPath") }
        BillingClient.ownedPurchases[BillingClient.SkuType.INAPP] = mutableListOf(Purchase(
            """{"productId":"${AppPurchase.life_time_purchase}","purchaseToken":"t","purchaseState":1,"acknowledged":true}""", ""))
        runBlocking { AppPurchase.getAvailableSubsAndPurchases() }
        Servers.pointAppAtServers()
        DatabaseHelper.getDaoSession().imageDao.deleteAll()
        grantStorage(app)
        // the phone is on Wi-Fi (backups run on Wi-Fi by default)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        photo = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/cloud.jpg")
        photo.parentFile!!.mkdirs()
        writeJpeg(photo, 640, 480)
    }

    @After
    fun tearDown() {
        BillingClient.ownedPurchases.clear()
        DropboxClientFactory.init(null)
        AuthActivity.result = null
    }

    @Test
    fun googleDriveConnectsFromTheDashboardAndBacksUp() {
        // the Drive holds a plain file named like the backup folder, and no such folder yet
        File(Servers.drive.root, folder).deleteRecursively()
        File(Servers.drive.root, "notes/$folder").apply { parentFile!!.mkdirs(); writeText("not a folder") }
        clickCard(R.id.googleDriveButton)
        val connect = Robolectric.buildActivity(ConnectGoogleDriveActivity::class.java, started(ConnectGoogleDriveActivity::class.java)).setup().get()
        val request = started(SignInActivity::class.java)
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, request).setup().get()
        shadowOf(connect).receiveResult(request, Activity.RESULT_OK, shadowOf(signIn).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(connect).resultCode)

        val uploading = backUp(R.id.googleDriveButton, R.id.googleDriveText, R.string.backup_to_google_drive)
        assertEquals("1/1", uploading.findViewById<TextView>(R.id.progressText).text.toString())
        assertArrayEquals(photo.readBytes(), File(Servers.drive.root, "$folder/cloud.jpg").readBytes())
        assertTrue(ImageHelper.getImage(photo.path)!!.googleBackup)
        // a second backup, by the service that ran the first, finds nothing left to send
        backUp(R.id.googleDriveButton, R.id.googleDriveText, R.string.backup_to_google_drive)
        assertEquals("No image to upload", ShadowToast.getTextOfLatestToast())

        // Settings disconnects
        disconnect(R.id.googleDriveButton)
        assertFalse(SettingsActivity.googleConnected)
    }

    @Test
    fun oneDriveConnectsAndBacksUpTheCompressedCopy() {
        clickCard(R.id.oneDriveButton)
        connectOneDrive(started(ConnectOneDriveActivity::class.java))
        SettingsActivity.syncStrategy = 1

        backUp(R.id.oneDriveButton, R.id.oneDriveText, R.string.backup_to_onedrive)
        val image = ImageHelper.getImage(photo.path)!!
        assertTrue(image.compressed && image.oneDriveBackup)
        val sent = File(Servers.graph.root, "$folder/${File(image.compressedPath).name}")
        assertArrayEquals(File(image.compressedPath).readBytes(), sent.readBytes())

        disconnect(R.id.oneDriveButton)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.connect_onedrive), dashboard.findViewById<TextView>(R.id.oneDriveText).text.toString())
    }

    @Test
    fun dropboxConnectsThroughItsOAuthScreenAndBacksUp() {
        clickCard(R.id.dropBoxButton)
        val connect = Robolectric.buildActivity(ConnectDropBoxActivity::class.java, started(ConnectDropBoxActivity::class.java)).setup()
        // AuthActivity opens the OAuth screen in a browser; the test is that browser and brings its redirect back
        val auth = Robolectric.buildActivity(AuthActivity::class.java, started(AuthActivity::class.java)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = shadowOf(auth.get()).nextStartedActivity.data.toString()
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(screen).build()).execute().use { it.header("Location")!! }
        auth.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        connect.pause().resume()
        assertEquals(Activity.RESULT_OK, shadowOf(connect.get()).resultCode)

        backUp(R.id.dropBoxButton, R.id.dropBoxText, R.string.backup_to_dropbox)
        assertArrayEquals(photo.readBytes(), File(Servers.dropbox.root, "cloud.jpg").readBytes())
        assertTrue(ImageHelper.getImage(photo.path)!!.dropBoxBackup)

        disconnect(R.id.dropBoxButton)
        assertFalse(DropBoxAPI.isLogin())
    }

    @Test
    fun uploadFirstModeSendsOriginalsToEveryDriveThenCompresses() {
        connectGoogle()
        connectOneDrive(null)
        SettingsActivity.syncStrategy = 0
        SettingsActivity.saveStrategy = 1
        val original = photo.readBytes()

        val compression = Robolectric.buildActivity(CompressionActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle() // storage granted: Dexter answers at once
        waitFor(60) { compression.findViewById<View>(R.id.compressionResultLayout).visibility == View.VISIBLE }
        assertArrayEquals(original, File(Servers.drive.root, "$folder/cloud.jpg").readBytes())
        assertArrayEquals(original, File(Servers.graph.root, "$folder/cloud.jpg").readBytes())
        // the original was replaced by its compressed copy, which the record now names
        val image = ImageHelper.getCompressedImages().single()
        assertTrue(image.googleBackup && image.oneDriveBackup && !photo.exists())
    }

    @Test
    fun expiredOneDriveTokenIsRefreshedAndARefusedRefreshKeepsTheImage() {
        connectOneDrive(null)
        Prefs.putString("OneDriveToken", "expired")
        backUp(R.id.oneDriveButton, R.id.oneDriveText, R.string.backup_to_onedrive)
        assertTrue(ImageHelper.getImage(photo.path)!!.oneDriveBackup)
        assertNotEquals("expired", Prefs.getString("OneDriveToken", null))

        // a refused refresh: the image stays not backed up and its original stays
        ImageHelper.updateOneDriveBackUpImage(ImageHelper.getImage(photo.path)!!, false)
        Prefs.putString("OneDriveToken", "expired")
        Prefs.putString("OneDriveRefreshToken", "revoked")
        backUp(R.id.oneDriveButton, R.id.oneDriveText, R.string.backup_to_onedrive)
        assertFalse(ImageHelper.getImage(photo.path)!!.oneDriveBackup)
        assertTrue(photo.exists())
        // a scheduled run (upload first, the record's image is not compressed) asks the user to sign in again
        SettingsActivity.backupStrategy = 1
        SettingsActivity.saveStrategy = 1
        SettingsActivity.autoSync = true
        val wm = WorkManagerImpl.getInstance(app)
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory, { _, _, _ -> done() }, { _, _, _ -> done() })
        runBlocking { RecurringWorkForeground(app, params).doWork() }
        val login = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(5002)
        assertTrue(login.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("Please Login In To Your One Drive Account"))

        // a single image sent with an expired token is sent again once the token is refreshed
        val sent = File(Servers.graph.root, "$folder/cloud.jpg").apply { delete() }
        Prefs.putString("OneDriveToken", "expired")
        Prefs.putString("OneDriveRefreshToken", MICROSOFT_TEST_REFRESH_TOKEN)
        OneDriveHelper.uploadImages(app, ImageHelper.getImage(photo.path)!!, photo, folder)
        assertTrue(sent.exists() && ImageHelper.getImage(photo.path)!!.oneDriveBackup)
        // no reply from the server is no success
        Prefs.putString("GraphUrl", "http://127.0.0.1:9/v1.0/")
        val image = ImageHelper.getImage(photo.path)!!
        assertEquals(listOf(0, 0), listOf(OneDriveHelper.uploadImages(app, image, photo, folder).first, OneDriveHelper.uploadLargeImage(app, image, photo, folder).first))
    }

    @Test
    fun expiredDropboxTokenIsRefreshedAndTheUploadRetried() {
        Servers.dropbox.refreshTokens.add("dropbox-refresh-token")
        Prefs.putString("DbxCredential", Gson().toJson(DbxCredential("expired", 0L, "dropbox-refresh-token", "YOUR_DROPBOX_APP_KEY")))
        DropboxClientFactory.init(DbxCredential("expired"))
        backUp(R.id.dropBoxButton, R.id.dropBoxText, R.string.backup_to_dropbox)
        assertTrue(ImageHelper.getImage(photo.path)!!.dropBoxBackup)
        assertTrue(Servers.dropbox.tokens.containsKey(Gson().fromJson(Prefs.getString("DbxCredential", null), DbxCredential::class.java).accessToken))
    }

    private fun clickCard(button: Int) {
        Robolectric.buildActivity(DashboardActivity::class.java).setup().get().findViewById<View>(button).performClick()
    }

    private fun connectGoogle() {
        val connect = Robolectric.buildActivity(ConnectGoogleDriveActivity::class.java).setup().get()
        val request = started(SignInActivity::class.java)
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, request).setup().get()
        shadowOf(connect).receiveResult(request, Activity.RESULT_OK, shadowOf(signIn).resultIntent)
    }

    /** Runs the OneDrive connect screen with the Microsoft sign-in screen it opens. */
    private fun connectOneDrive(intent: Intent?) {
        val connect = Robolectric.buildActivity(ConnectOneDriveActivity::class.java, intent).setup().get()
        Robolectric.buildActivity(SignInActivity::class.java, started(SignInActivity::class.java)).setup()
        assertEquals(Activity.RESULT_OK, shadowOf(connect).resultCode)
    }

    /**
     * From a new dashboard whose card reads "Back up to ...", taps it and runs UploadingActivity with the
     * UploadingService it starts, until the screen closes.
     */
    private fun backUp(button: Int, text: Int, backupTo: Int): UploadingActivity {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // the dashboard's scan, set here: a LiveData post left over when the last test's looper was reset blocks its posts
        ImagesRepo.images.value = ImagesRepo.getImages()
        assertEquals(app.getString(backupTo), dashboard.findViewById<TextView>(text).text.toString())
        dashboard.findViewById<View>(button).performClick()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UploadingService::class.java), service.onBind(Intent()))
        val uploading = Robolectric.buildActivity(UploadingActivity::class.java, started(UploadingActivity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idle() // storage granted: Dexter answers at once
        // binds are recorded as starts too, and the last backup's bind may still wait there
        val start = generateSequence { shadowOf(app).nextStartedService }.last { it.hasExtra("Drive") }
        assertEquals(UploadingService::class.java.name, start.component!!.className)
        service.onStartCommand(start, 0, 1)
        waitFor(60) { uploading.isFinishing }
        return uploading
    }

    /** The latest start of that activity (starts are recorded app-wide, older ones may still wait there). */
    private fun started(cls: Class<*>): Intent =
        generateSequence { shadowOf(app).nextStartedActivity }.last { it.component?.className == cls.name }

    private fun disconnect(button: Int) {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(button).performClick()
    }
}

/**
 * The replacement servers of stubs/servers, started once per test JVM on 127.0.0.1: Drive and Graph on free
 * ports, Dropbox over HTTPS on 443 with a self-signed certificate made here, which this JVM is told to trust.
 */
object Servers {
    private val dir = kotlin.io.path.createTempDirectory("cloud").toFile()
    val drive = GoogleDriveServer(File(dir, "drive")).apply { start(); issue(GOOGLE_TEST_TOKEN) }
    val graph = GraphServer(File(dir, "graph")).apply {
        start(); issue(MICROSOFT_TEST_TOKEN); refreshTokens.add(MICROSOFT_TEST_REFRESH_TOKEN)
    }
    val dropbox: DropboxServer = run {
        val keystore = File(dir, "dropbox.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "dropbox", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
            "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.path,
            "-storepass", "changeit").inheritIO().start()
        check(process.waitFor() == 0) { "keytool failed" }
        System.setProperty("javax.net.ssl.trustStore", keystore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        DropboxServer(File(dir, "dropbox")).startHttps(keystore, "changeit")
    }

    fun pointAppAtServers() {
        Prefs.putString("GoogleDriveUrl", "${drive.address}/")
        Prefs.putString("GraphUrl", graph.graphUrl)
        Prefs.putString("OneDriveTokenUrl", graph.tokenUrl)
        Prefs.putString("DropboxHost", "127.0.0.1")
    }
}
