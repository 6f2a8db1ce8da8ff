package com.ab.autoresizer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.activities.PermissionsActivity
import com.ab.autoresizer.activities.SplashActivity
import com.ab.autoresizer.onboard.OnBoardActivity
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.utils.Prefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Job 1: SplashActivity sends a first start to onboarding, then to permissions or the dashboard. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun nextScreen(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun firstStartOpensOnboardingThenPermissionsThenDashboard() {
        assertEquals(OnBoardActivity::class.java.name, nextScreen())

        OnBoardActivity.setShowOnBoard(false)
        assertEquals(PermissionsActivity::class.java.name, nextScreen())
        // reading alone is not enough: writing is missing too
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(PermissionsActivity::class.java.name, nextScreen())

        grantStorage(app)
        val dcim = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
        repeat(3) { writeJpeg(File(dcim, "photo$it.jpg")) }
        assertEquals(DashboardActivity::class.java.name, nextScreen())

        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitFor { dashboard.findViewById<TextView>(R.id.allImagesCount).text.toString() == "3" }
    }
}

fun grantStorage(app: Application) = shadowOf(app).grantPermissions(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.ACCESS_MEDIA_LOCATION
)

fun writeJpeg(file: File, width: Int = 64, height: Int = 48) {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(0xFF3366CC.toInt())
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
}

/** Runs the main looper until the condition holds, for work the app does on its IO threads. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $seconds s")
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Waits for the app's start-up purchase check: it finds none and resets the premium settings, the folder last. */
fun purchaseCheckDone() = waitFor { Prefs.contains("SaveLocationPath") }

/** Makes the user a buyer: the billing stand-in owns the lifetime purchase and the app reads it. */
fun buy() {
    purchaseCheckDone()
    BillingClient.ownedPurchases["inapp"] = mutableListOf(Purchase(JSONObject().put("productId", "life_time_purchase")
        .put("purchaseToken", "t").put("purchaseState", 1).put("acknowledged", true).toString(), ""))
    runBlocking { AppPurchase.getAvailableSubsAndPurchases() }
}

/** The active network now has only this transport. */
fun onNetwork(transport: Int) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}
