/*
 * Walks the app's start-up the way a device would: from the launcher intent it builds each
 * activity, runs the main looper, and follows the next started activity as long as the current one
 * finishes itself. The screen it ends on is laid out at 1080x1920 and its visible on-screen texts
 * are printed. Only under native graphics mode is that screen also drawn to a PNG.
 */
package com.ab.autoresizer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): Robolectric creates App from the manifest, launches the launcher
 * activity and follows the screens it starts, then prints the screen reached and saves a
 * screenshot to target/start-screen.png when native graphics can draw it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // Stops at the first activity that does not finish, or at one that finishes without
        // starting another; with no launch intent, activity stays null and the line after the loop
        // throws.
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        val root = activity!!.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println("Screen: ${activity.javaClass.name}")
        texts(root).forEach { println("  $it") }
        if (GraphicsMode.Mode.NATIVE.name == System.getProperty("robolectric.graphicsMode")) {
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }

    /**
     * Collects texts depth-first in layout order; a hidden view drops its whole subtree, and a
     * TextView counts only with non-blank text, non-zero width and a top-left corner inside the
     * 1080x1920 window.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() && onScreen(view) -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun onScreen(view: View): Boolean {
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        return view.width > 0 && location[0] in 0 until 1080 && location[1] in 0 until 1920
    }
}
