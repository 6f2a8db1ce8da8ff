/*
 * Walks the app's screens under Robolectric as a user would. The splash screen leads to
 * permissions or the dashboard; the dashboard shows counts and starts compression; the gallery
 * selects, shares, deletes and compresses; the viewer shows details, rotates, shares and deletes.
 * Each screen is built from the intent the previous activity started, through next or
 * nextController, so every step must come after the click that starts it. The public helpers at
 * the end also serve PhotoRulesTest. Each test starts with an empty image table and onboarding
 * off; most get storage permission through dashboard().
 */
package com.ab.autoresizer

import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ab.autoresizer.activities.CompressionActivity
import com.ab.autoresizer.activities.DashboardActivity
import com.ab.autoresizer.activities.GalleryActivity
import com.ab.autoresizer.activities.PermissionsActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.activities.SplashActivity
import com.ab.autoresizer.database.DatabaseHelper
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.onboard.OnBoardActivity
import com.ab.autoresizer.utils.MemoryStatus
import com.ncorti.slidetoact.SlideToActView
import com.nabinbhandari.android.permissions.PermissionRequestActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 3 to 7: permissions, dashboard, compress all, gallery and image viewer, from the screens. */
@RunWith(RobolectricTestRunner::class)
class PhotosTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dcim = File(Environment.getExternalStorageDirectory(), "DCIM/Camera")

    /**
     * Storage is not granted here, so the permissions test can start without it.
     */
    @Before
    fun clean() {
        DatabaseHelper.getDaoSession().imageDao.deleteAll()
        OnBoardActivity.setShowOnBoard(false)
    }

    @Test
    @Config(shadows = [ShadowTwoStorages::class])
    fun permissionsAskAgainOnDenialThenTakeTheSdCardTreeThenOpenDashboard() {
        // Without storage permission the splash screen leads to the permissions screen; the SD
        // card card shows because ShadowTwoStorages reports a second storage.
        val permissions = next(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        assertEquals(View.VISIBLE, permissions.findViewById<View>(R.id.sdCardPermissionCard).visibility)
        permissions.findViewById<View>(R.id.grantButton).performClick()
        // After a denial the screen asks again, so a second request activity is started and
        // answered with a grant.
        answer(next(permissions), PackageManager.PERMISSION_DENIED)
        grantStorage(app)
        answer(next(permissions), PackageManager.PERMISSION_GRANTED)

        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the dialog click's posted work, so the tree picker has been started before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = treePicker(permissions)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")
        shadowOf(permissions).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.toString(), SettingsActivity.sdCardPath)
        // The chosen tree is saved as the SD card path and the dashboard is opened; intents
        // started earlier are skipped.
        assertTrue(generateSequence { shadowOf(permissions).nextStartedActivity }.any { it.component?.className == DashboardActivity::class.java.name })
    }

    @Test
    @Config(shadows = [ShadowTwoStorages::class])
    fun dashboardShowsCountsSizesAndBarsFromScanAndRecords() {
        val a = writePhoto(File(dcim, "a.jpg"))
        val b = writePhoto(File(sdCard(), "DCIM/b.png"))
        val done = writePhoto(File(dcim, "c.jpg"))
        val small = writePhoto(File(dcim, "c_compressed.jpg"), 20, 15)
        // c.jpg already has a record with its copy, so it counts as compressed and its files are
        // left out of the compressible totals.
        ImageHelper.addImage(Image(originalName = "c.jpg", originalPath = done.path, originalSize = done.length(),
            compressed = true, compressedPath = small.path, compressedSize = small.length()))
        val dashboard = dashboard()
        // Two compressible photos: a on the phone and b on the card.
        waitFor { text(dashboard, R.id.allImagesCount) == "2" }
        assertEquals(MemoryStatus.formatSize(a.length() + b.length()), text(dashboard, R.id.allImagesSize))
        assertEquals("1", text(dashboard, R.id.compressedImagesCount))
        assertEquals(MemoryStatus.formatSize(small.length()), text(dashboard, R.id.compressedImagesSize))
        // Storage saved is the original's size minus its copy's size.
        assertEquals(MemoryStatus.formatSize(done.length() - small.length()), text(dashboard, R.id.storageSavedTv))
        assertTrue(text(dashboard, R.id.storageTv).endsWith(" GB"))
    }

    @Test
    fun compressAllWritesSmallerJpegsWithExifThenSaysAllDone() {
        val big = writePhoto(File(dcim, "big.jpg"), 800, 600, "2020:01:02 03:04:05", doubleArrayOf(48.5, 2.25))
        writePhoto(File(dcim, "small.png"), 100, 80)
        // turning the phone keeps the screen and its one pass
        val controller = nextController(chooseCompressAll(dashboard()))
        val compression = controller.get()
        controller.configurationChange(Configuration(compression.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The same instance comes back, so the activity handles the change itself instead of being
        // recreated and running a second pass.
        assertSame(compression, controller.get())
        waitFor(60) { compression.findViewById<View>(R.id.compressionResultLayout).visibility == View.VISIBLE }
        val summary = text(compression, R.id.photosCompressedTv)
        assertTrue(summary, summary.startsWith("2 "))
        val out = File(dcim, "big_compressed.jpg")
        // The copy of the 800 x 600 photo is non-empty and smaller, and both originals stay in
        // place.
        assertTrue(out.length() in 1 until big.length())
        assertTrue(big.exists() && File(dcim, "small_compressed.jpg").exists())
        val exif = ExifInterface(out)
        assertEquals("2020:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME))
        // Latitude survives compression to within 1e-4.
        assertEquals(48.5, exif.latLong!![0], 1e-4)
        assertEquals(2, ImageHelper.getCompressedImagesCount())

        // A second compress all finds nothing left to do.
        assertEquals(app.getString(R.string.all_images_already_compressed), compressAll(dashboard()))
    }

    @Test
    fun galleryAsksAnAdPastFiveThenSharesDeletesAndCompressesTheSelection() {
        repeat(7) { writePhoto(File(dcim, "g$it.jpg"), 40, 30) }
        val copy = writePhoto(File(dcim, "g0_compressed.jpg"), 20, 15)
        // g0 gets a record pointing at its copy, so the compressed tab later has exactly one
        // image.
        ImageHelper.addImage(Image(originalPath = File(dcim, "g0.jpg").path, compressed = true, compressedPath = copy.path, compressedSize = copy.length()))
        val dashboard = dashboard()
        dashboard.findViewById<View>(R.id.compressibleCard).performClick()
        val gallery = next(dashboard) as GalleryActivity
        waitFor { items(gallery).size == 7 }
        val tabs = gallery.findViewById<ViewGroup>(R.id.tabClickListeners)
        tabs.getChildAt(1).performClick()
        val albums = (gallery.findViewById<ViewPager>(R.id.viewPager).adapter as GalleryActivity.PagerAdapter).getItem(1)
        waitFor { albums.requireView().findViewById<RecyclerView>(R.id.folderRecycler).adapter!!.itemCount == 1 }
        // A search with the empty query runs on the single album before it is opened.
        albums.requireView().findViewById<EditText>(R.id.queryTv).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        albums.requireView().findViewById<RecyclerView>(R.id.folderRecycler).apply { layOut(this) }.getChildAt(0).performClick()
        items(gallery)[0].performClick()
        // One selected image still goes out as a list of one Uri.
        assertEquals(1, shared(gallery).size)
        tabs.getChildAt(2).performClick()
        waitFor { items(gallery).size == 1 }
        items(gallery)[0].performClick()
        // The compressed tab shares the copy file, not the original.
        assertShares(copy, shared(gallery).single())
        tabs.getChildAt(0).performClick()

        gallery.findViewById<View>(R.id.selectAll).performClick()
        // Selecting all seven passes the limit of five, so the ad must be watched first.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.watchAd).performClick()
        waitFor { text(gallery, R.id.bottomText).startsWith("7 ") }
        shared(gallery).let { uris -> assertEquals(7, uris.size); assertShares(File(dcim, "g0.jpg"), uris.first { it.path!!.endsWith("/g0.jpg") }) }

        items(gallery)[0].performClick()
        items(gallery)[1].performClick()
        menu(gallery, R.id.deleteSelected)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.delete).performClick()
        // The folder held eight files (seven photos and one copy); deleting two leaves six files
        // and five tiles.
        waitFor { dcim.list()!!.size == 6 && items(gallery).size == 5 }

        items(gallery)[0].performClick()
        gallery.findViewById<SlideToActView>(R.id.compressButton).let { it.onSlideCompleteListener!!.onSlideComplete(it) }
        val compress = shadowOf(gallery).nextStartedActivity
        assertEquals(CompressionActivity::class.java.name, compress.component!!.className)
        // A compression started from the gallery carries FromSelection set to true.
        assertTrue(compress.getBooleanExtra("FromSelection", false))
    }

    @Test
    fun viewerOpensAtLongPressedImageShowsInfoRotatesSharesDeletes() {
        writePhoto(File(dcim, "new.jpg"), 40, 30)
        // old.jpg gets the older date, so it sorts after new.jpg and is the second tile.
        val photo = writePhoto(File(dcim, "old.jpg"), 200, 150, "2019:05:06 07:08:09").apply { setLastModified(1_000_000_000_000) }
        val dashboard = dashboard()
        dashboard.findViewById<View>(R.id.compressibleCard).performClick()
        val gallery = next(dashboard)
        waitFor { items(gallery).size == 2 }
        items(gallery)[1].performLongClick()
        // turning the phone rebuilds the viewer on the same images
        val viewer = nextController(gallery).recreate().get()
        waitFor { text(viewer, R.id.imageResolution) == "200 x 150" }
        assertEquals("old.jpg", text(viewer, R.id.imageName))
        assertEquals(MemoryStatus.formatSize(photo.length()), text(viewer, R.id.imageSize))

        viewer.findViewById<View>(R.id.rotateImageButton).performClick()
        // After one rotation, width and height swap, so the width becomes 150.
        waitFor { BitmapFactory.decodeFile(photo.path).width == 150 }
        // Rotating keeps the file's last-modified time.
        waitFor { photo.lastModified() == 1_000_000_000_000 }

        viewer.findViewById<View>(R.id.shareImageButton).performClick()
        // The share goes through a chooser, and the actual share intent is in its EXTRA_INTENT.
        val share = shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertShares(photo, share.getParcelableExtra(Intent.EXTRA_STREAM)!!)
        viewer.findViewById<View>(R.id.deleteImageButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete).performClick()
        waitFor { !photo.exists() }
    }

    @Test
    @Config(shadows = [ShadowTwoStorages::class])
    fun backingOutOfTheSdCardPickerEndsCompressionAndTheViewersDelete() {
        writePhoto(File(sdCard(), "DCIM/s.jpg"), 40, 30)
        val dashboard = dashboard()
        // The only photo is on the card, so compression has to ask for the card's tree.
        val compression = startCompressAll(dashboard)
        cancelSdCardPicker(compression)
        waitFor { compression.isFinishing }
        // Backing out still ends the run with the result layout shown.
        assertEquals(View.VISIBLE, compression.findViewById<View>(R.id.compressionResultLayout).visibility)

        dashboard.findViewById<View>(R.id.compressibleCard).performClick()
        val gallery = next(dashboard)
        waitFor { items(gallery).size == 1 }
        items(gallery)[0].performLongClick()
        val viewer = next(gallery)
        waitFor { text(viewer, R.id.imageName) == "s.jpg" }
        viewer.findViewById<View>(R.id.deleteImageButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete).performClick()
        // Deleting a card photo also needs the tree; backing out must end the viewer's loading
        // state.
        cancelSdCardPicker(viewer)
        waitFor { viewer.findViewById<View>(R.id.loading).visibility == View.GONE }
    }

    /** Allows SD card access in the activity's dialog, then backs out of the folder picker. */
    private fun cancelSdCardPicker(activity: Activity) {
        // Several screens can have dialogs in the shown list, so it takes the showing one whose
        // chain of base contexts includes this activity.
        fun allow() = ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>()
            .firstOrNull { d -> d.isShowing && activity in generateSequence(d.context) { (it as? ContextWrapper)?.baseContext } }
            ?.getButton(AlertDialog.BUTTON_POSITIVE)
        // The dialog can appear after some background work, so this waits until it is there.
        waitFor { allow() != null }
        allow()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Backing out is a canceled result with no data.
        shadowOf(activity).receiveResult(treePicker(activity).intent, Activity.RESULT_CANCELED, null)
    }

    /** The document-tree picker the activity started, past the other activities it started. */
    private fun treePicker(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE }

    private fun dashboard(): DashboardActivity {
        // With permission granted, the splash screen goes straight to the dashboard.
        grantStorage(app)
        return next(Robolectric.buildActivity(SplashActivity::class.java).setup().get()) as DashboardActivity
    }
}

/** Slides the dashboard's compress button and picks "compress now"; the dashboard has then started the compression screen. */
fun chooseCompressAll(dashboard: DashboardActivity): DashboardActivity {
    dashboard.findViewById<SlideToActView>(R.id.compressButton).let { it.onSlideCompleteListener!!.onSlideComplete(it) }
    ShadowAlertDialog.getLatestAlertDialog().findViewById<ViewGroup>(R.id.optionsLayout).getChildAt(0).performClick()
    return dashboard
}

/** Slides the dashboard's compress button, picks "compress now" and returns the compression screen. */
fun startCompressAll(dashboard: DashboardActivity): Activity = next(chooseCompressAll(dashboard))

/** Compresses all from the dashboard and returns the summary text. */
fun compressAll(dashboard: DashboardActivity): String {
    val compression = startCompressAll(dashboard)
    waitFor(60) { compression.findViewById<View>(R.id.compressionResultLayout).visibility == View.VISIBLE }
    return text(compression, R.id.photosCompressedTv)
}

/** Builds the activity that the given one started last. */
fun next(from: Activity): Activity = nextController(from).get()

fun nextController(from: Activity): ActivityController<out Activity> {
    // Fails when the activity has started nothing since the last read, since the intent then has
    // no component to load.
    val intent = shadowOf(from).nextStartedActivity
    val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    // setup creates, starts and resumes the activity and makes it visible.
    return Robolectric.buildActivity(cls, intent).setup()
}

/** A shared image goes to the other app as a content Uri of the app's FileProvider that reads the file. */
fun assertShares(file: File, uri: Uri) {
    assertEquals("com.ab.autoresizer.fileprovider", uri.authority)
    // The test registers the FileProvider under the Uri's authority, so the content resolver can
    // open the Uri.
    Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().apply { authority = uri.authority; grantUriPermissions = true })
    // The bytes read through the Uri must match the file.
    assertArrayEquals(file.readBytes(), RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() })
}

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

private fun answer(request: Activity, result: Int) {
    val asked = shadowOf(request).lastRequestedPermission
    // Answers every permission of the last request with the same result, keeping its request code.
    request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
}

private fun menu(gallery: Activity, id: Int) {
    gallery.findViewById<View>(R.id.moreOptions).performClick()
    // The more-options button opens a dialog, and the option is a view inside it.
    ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
}

/** The image views of the gallery's current page, laid out on a phone-sized screen. */
fun items(gallery: Activity): List<ImageView> {
    val pager = gallery.findViewById<ViewPager>(R.id.viewPager)
    val page = (pager.adapter as GalleryActivity.PagerAdapter).getItem(pager.currentItem).requireView()
    // Pages name their list differently; whichever id the page has is used.
    val recycler = page.findViewById<RecyclerView>(R.id.recycler) ?: page.findViewById(R.id.imagesRecycler)
    // Without a layout pass the RecyclerView has no children to return.
    layOut(recycler)
    // Header rows have no imageView and are skipped, so only image tiles are returned.
    return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<ImageView>(R.id.imageView) }
}

private fun layOut(view: View) {
    // An exact 1080 x 4000 size, tall enough for these tests' rows to be bound as children.
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 4000)
}

/** Shares the gallery's selection from its menu: the chooser's intent, which sends many images, gives their Uris. */
private fun shared(gallery: Activity): List<Uri> {
    menu(gallery, R.id.shareSelected)
    val share = shadowOf(gallery).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    // The chooser wraps ACTION_SEND_MULTIPLE even for a single selection, so EXTRA_STREAM is
    // always read as a list.
    assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
    return share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
}
