/*
 * Checks that the app's telemetry calls land in the Firebase objects' recorded events, exceptions
 * and documents. Opening the dashboard logs an open_dashboard event, and exceptionLog records to
 * Crashlytics and to an Exceptions document. errorLog writes a Crashes document, and the default
 * uncaught-exception handler does both and also appends to telemetry.jsonl.
 */
package com.ab.autoresizer

import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.errorLog
import com.ab.autoresizer.utils.exceptionLog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 15: error reports and events reach the telemetry replacement, also from an uncaught exception. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Finds the one document under this session's path in the given collection whose Error field
     * mentions the message; null when there is none or more than one.
     */
    private fun report(collection: String, e: Throwable) = FirebaseFirestore.getInstance().documents.entries
        .singleOrNull { it.key.startsWith("$collection/${Prefs.getString("Session", "")}/$collection/") && e.message!! in it.value["Error"].toString() }

    @Test
    fun eventsErrorsAndCrashesAreRecorded() {
        grantStorage(app)
        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        assertTrue(FirebaseAnalytics.getInstance(app).events.any { it.first == "open_dashboard" })

        // nanoTime makes each message unique, so the single match belongs to this call even if
        // documents from other tests remain.
        val failure = RuntimeException("compress failed ${System.nanoTime()}")
        exceptionLog("Compression Activity : Compress Error", failure)
        assertTrue(FirebaseCrashlytics.getInstance().exceptions.contains(failure))
        assertEquals("Compression Activity : Compress Error", report("Exceptions", failure)!!.value["Message"])

        val error = IllegalStateException("error ${System.nanoTime()}")
        var done = false
        errorLog(error) { done = true }
        waitFor { done }
        assertNotNull(report("Crashes", error))

        val crash = IllegalStateException("uncaught ${System.nanoTime()}")
        // Calling the installed handler directly runs the app's crash path without ending the test
        // thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        waitFor { report("Crashes", crash) != null }
        assertTrue(FirebaseCrashlytics.getInstance().exceptions.contains(crash))
        waitFor { crash.message!! in app.filesDir.resolve("telemetry.jsonl").readText() }
    }
}
