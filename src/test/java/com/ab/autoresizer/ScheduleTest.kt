/*
 * Robolectric tests for the backup schedule: choosing a strategy on the dashboard, the delay of
 * weekly one-time requests, what a RecurringWorkForeground run does and shows, and the OneDrive
 * token refresh worker. Setup runs purchaseCheckDone and empties the image table, and teardown
 * drops owned purchases. Workers are built directly with params(), so their foreground updates
 * land in shown. infos() reads what was posted to the NotificationManager, so foreground progress
 * and posted notices are checked apart. pending() lists unfinished work under a unique name, so an
 * empty list means the work was cancelled or never queued.
 */
package com.ab.autoresizer

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TimePicker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.background.RecurringWorkForeground
import com.ab.autoresizer.database.DatabaseHelper
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.onedrive.OneDriveRefreshTokenBackground
import com.ab.autoresizer.utils.BOTH
import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.WIFI
import com.android.billingclient.api.BillingClient
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/** Job 9: the schedule set from the dashboard, a scheduled run, and OneDrive's token refresh. */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test and
     * records foreground texts in the order they were set.
     */
    private val shown = mutableListOf<String>()

    @Before
    fun setUp() {
        purchaseCheckDone()
        DatabaseHelper.getDaoSession().imageDao.deleteAll()
    }

    @After
    fun tearDown() {
        BillingClient.ownedPurchases.clear()
    }

    /**
     * get() blocks until WorkManager answers, and finished states are filtered out, so cancelled
     * work counts as gone.
     */
    private fun pending(name: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }

    /** The parameters WorkManager hands a worker; the foreground notifications land in shown. */
    private fun params(vararg tags: String): WorkerParameters {
        val wm = WorkManagerImpl.getInstance(app)
        // The executors and worker factory come from the running WorkManager; the run attempt
        // count is 0 and the tags are passed on so the worker can read them.
        return WorkerParameters(UUID.randomUUID(), Data.EMPTY, tags.toList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
            { _, _, info ->
                shown += info.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                // The future is already set, so a worker waiting on its foreground update carries
                // on right away.
                SettableFuture.create<Void>().apply { set(null) }
            })
    }

    private fun run(vararg tags: String) = runBlocking { RecurringWorkForeground(app, params(*tags)).doWork() }

    private val notifications = app.getSystemService(NotificationManager::class.java)

    /**
     * Turned into a set, so neither order nor repeats of posted notices matter.
     */
    private fun infos() = shadowOf(notifications).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet()

    /**
     * The radio child's index is the strategy the test expects: index 2 gives strategy 2, 7 gives
     * 7 and 0 gives 0.
     */
    private fun chooseStrategy(dashboard: DashboardActivity, which: Int) {
        dashboard.findViewById<View>(R.id.scheduleCard).performClick()
        ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.optionsGroup).getChildAt(which).performClick()
    }

    @Test
    fun scheduleFromTheDashboardEnqueuesAndCancelsWork() {
        grantStorage(app)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dashboard.findViewById<View>(R.id.scheduleCard).performClick()
        // Before buying, the schedule card offers premium instead of the strategies.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.getPremium) != null)

        buy()
        chooseStrategy(dashboard, 2)
        assertEquals(2, SettingsActivity.backupStrategy)
        // With no day chosen, strategy 2 queues periodic work under the unique name ending in
        // "null", tagged without a day.
        assertTrue(pending("CompressAndUpload_Periodic_Unique_null").single().tags.contains("CompressAndUpload_Periodic"))

        chooseStrategy(dashboard, 7)
        val days = ShadowDialog.getLatestDialog()
        (days.findViewById<LinearLayout>(R.id.daysLayout).getChildAt(1) as CheckBox).performClick()
        // 21:30 is picked here and stored as "9:30 PM".
        days.findViewById<TimePicker>(R.id.timePicker).apply { hour = 21; minute = 30 }
        days.findViewById<View>(R.id.dialogSave).performClick()
        assertEquals(7, SettingsActivity.backupStrategy)
        assertEquals(listOf(Calendar.MONDAY), SettingsActivity.backupDays)
        assertEquals("9:30 PM", SettingsActivity.backupHr)
        // Switching to the weekly strategy cancels the periodic work.
        assertTrue(pending("CompressAndUpload_Periodic_Unique_null").isEmpty())
        assertTrue(pending("CompressAndUpload_Once_Unique_2").single().tags.contains("CompressAndUpload_Once_2"))
        // Monday's one-time request is queued, and its pref flag is set to true.
        assertTrue(Prefs.getBoolean("CompressAndUpload_Once_2", false))

        chooseStrategy(dashboard, 0)
        assertEquals(0, SettingsActivity.backupStrategy)
        // Choosing index 0 cancels the pending one-time request as well.
        assertTrue(pending("CompressAndUpload_Once_Unique_2").isEmpty())
    }

    @Test
    fun onceRequestsWaitUntilTheChosenDayAndHour() {
        val hour = 3600_000L
        val now = System.currentTimeMillis()
        // One time two hours ahead and one two hours back, both on today's weekday unless the
        // offset crosses midnight.
        val soon = Calendar.getInstance().apply { timeInMillis = now + 2 * hour }
        val past = Calendar.getInstance().apply { timeInMillis = now - 2 * hour }
        fun delay(day: Int, hr: String): Long {
            SettingsActivity.backupStrategy = 7
            SettingsActivity.backupDays = listOf(day)
            SettingsActivity.backupHr = hr
            RecurringWorkForeground.scheduleWork(app)
            val id = pending("CompressAndUpload_Once_Unique_$day").single().id
            return runBlocking(Dispatchers.IO) {
                // The delay is read from the stored work spec on the IO dispatcher, using the id
                // of the single pending request for that day.
                WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(id.toString())!!.initialDelay
            }
        }
        // A time still ahead today waits 2 h, while one already past waits until next week: 168 h
        // − 2 h = 166 h.
        for ((time, expected) in listOf(soon to 2 * hour, past to 7 * 24 * hour - 2 * hour)) {
            // "K:mm a" gives 0 to 11 hours and no seconds, so 14:05:40 is written as "2:05 PM".
            val delay = delay(time.get(Calendar.DAY_OF_WEEK), SimpleDateFormat("K:mm a", Locale.US).format(time.time))
            // Seconds are dropped when the time is formatted, so the delay can come out up to a
            // minute short; the window allows 61 s below and 1 s above.
            assertTrue("$delay for $expected", delay in expected - 61_000..expected + 1_000)
        }
        // "12:30 PM" is half past noon of the chosen day
        val due = Calendar.getInstance().apply { timeInMillis = now + delay(Calendar.WEDNESDAY, "12:30 PM") }
        // Checking the weekday and the 24-hour hour of the due time shows the 12 was read as noon.
        assertEquals(listOf(Calendar.WEDNESDAY, 12), listOf(due.get(Calendar.DAY_OF_WEEK), due.get(Calendar.HOUR_OF_DAY)))
    }

    @Test
    fun scheduledRunCompressesNewImagesWithItsNotifications() {
        grantStorage(app)
        val dir = File(Environment.getExternalStorageDirectory(), "DCIM/Run").apply { mkdirs() }
        // Two small JPEGs, 320×240, are the new images the run should find.
        repeat(2) { writeJpeg(File(dir, "run$it.jpg"), 320, 240) }
        SettingsActivity.backupStrategy = 3
        SettingsActivity.autoSync = true
        SettingsActivity.backUpOn = BOTH

        assertEquals(ListenableWorker.Result.success(), run())
        // Both files are recorded as compressed, under their original names.
        assertEquals(setOf("run0.jpg", "run1.jpg"), ImageHelper.getCompressedImages().map { it.originalName }.toSet())
        assertEquals(listOf("Background Service Started", "Preparing For Compression"), shown.take(2))
        assertEquals("Compression Completed Successfully", shown.last())
        // No drive is signed in, so the only posted notice is the missing-account one.
        assertEquals(setOf("No Account Available For Backup"), infos())
        dir.deleteRecursively()
    }

    @Test
    fun runBranchesByStrategyAndNotificationSetting() {
        // off: nothing is done or shown
        run()
        // shown is empty too, so the worker never even moved to the foreground.
        assertTrue(shown.isEmpty() && infos().isEmpty())

        // compress first, then back up; replacing originals backs up first, and only to a signed-in drive
        SettingsActivity.backupStrategy = 1
        SettingsActivity.autoSync = true
        SettingsActivity.backUpOn = BOTH
        run()
        // The image table was emptied in setUp, so the run finds nothing to compress yet still
        // reports the missing account.
        assertEquals(setOf("No Image To Compress", "No Account Available For Backup"), infos())
        // Cleared between runs so infos() reflects only the next run.
        notifications.cancelAll()
        SettingsActivity.saveStrategy = 1
        run()
        assertEquals(setOf("No Image To Compress"), infos())
        // a Wi-Fi-only user on mobile data is told to wait for Wi-Fi
        notifications.cancelAll()
        SettingsActivity.saveStrategy = 0
        SettingsActivity.backUpOn = WIFI
        // Puts the device on mobile data only, so the Wi-Fi-only setting cannot be met.
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        run()
        assertEquals(setOf("No Image To Compress", "Wifi not connected. Backup will be automatically start when wifi will connect"), infos())

        // background notifications off: only the foreground progress shows
        notifications.cancelAll()
        SettingsActivity.backgroundNotifications = false
        shown.clear()
        run()
        // No notice is posted.
        assertTrue(infos().isEmpty())
        // The last foreground text is the preparing step, because there are no images to go
        // further with.
        assertEquals("Preparing For Compression", shown.last())

        // the weekly one-time run turns its day into a periodic request
        SettingsActivity.backupStrategy = 7
        SettingsActivity.backupDays = listOf(Calendar.MONDAY)
        // The flag is set the way choosing the weekly strategy sets it, and the tag passed to
        // run() names the same day.
        Prefs.putBoolean("CompressAndUpload_Once_2", true)
        run("CompressAndUpload_Once_2")
        // The run removes the flag entirely, rather than setting it to false.
        assertFalse(Prefs.contains("CompressAndUpload_Once_2"))
        // A periodic request for day 2 is queued in its place.
        assertTrue(pending("CompressAndUpload_Periodic_Unique_2").single().tags.contains("CompressAndUpload_Periodic_2"))
    }

    @Test
    fun oneDriveTokenIsRefreshedByItsScheduledWorker() {
        // Exactly one unfinished refresh request is queued before the test does anything.
        assertEquals(1, pending("OneDriveRefreshToken").size)

        // Port 0 lets the system choose a free loopback port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/token") { exchange ->
            val body = """{"access_token":"new-access","refresh_token":"new-refresh"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The worker is pointed at the local server, which always answers with the fixed token
            // pair.
            Prefs.putString("OneDriveTokenUrl", "http://127.0.0.1:${server.address.port}/token")
            Prefs.putString("OneDriveRefreshToken", "old-refresh")
            // The worker runs directly, so the stored tokens can be checked as soon as it returns.
            runBlocking { OneDriveRefreshTokenBackground(app, params()).doWork() }
            assertEquals("new-access", Prefs.getString("OneDriveToken", null))
            // Both the access token and the refresh token are replaced.
            assertEquals("new-refresh", Prefs.getString("OneDriveRefreshToken", null))
        } finally {
            // Runs even when an assertion fails, so the port is freed with no grace delay.
            server.stop(0)
        }
    }
}
