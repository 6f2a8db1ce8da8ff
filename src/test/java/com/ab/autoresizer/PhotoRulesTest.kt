/*
 * Checks compression and database rules under Robolectric, using files on the emulated external
 * storage. It covers where copies go for each save location and strategy, that replace mode
 * restores the original when writing fails, what each ImageHelper query returns, that stop ends a
 * run, and how the gallery tabs group, select, filter and sort. Each test starts with an empty
 * image table, onboarding off, storage granted and no owned purchase. premium() adds a lifetime
 * purchase and waits until the purchase check has stored it before a test changes the save
 * location. Settings written to SettingsActivity in one step stay in force for the later steps of
 * the same test, so their order matters.
 */
package com.ab.autoresizer

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.ab.autoresizer.activities.GalleryActivity
import com.ab.autoresizer.activities.SplashActivity
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.adapter.SectionAdapter
import com.ab.autoresizer.background.Files
import com.ab.autoresizer.background.SearchFileInSDCard
import com.ab.autoresizer.database.DatabaseHelper
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.fragments.CompressedFragment
import com.ab.autoresizer.fragments.CompressibleFragment
import com.ab.autoresizer.onboard.OnBoardActivity
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.utils.Prefs
import com.ncorti.slidetoact.SlideToActView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** The rules under jobs 5 to 7: save modes and rollback, ImageHelper's queries, selection, filter and sort. */
@RunWith(RobolectricTestRunner::class)
class PhotoRulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val root = Environment.getExternalStorageDirectory()
    private val dcim = File(root, "DCIM")
    /**
     * The folder at the storage root where save location 1 puts compressed copies, as the first
     * test shows.
     */
    private val appFolder = File(root, "Auto Resizer")

    @Before
    fun clean() {
        DatabaseHelper.getDaoSession().imageDao.deleteAll()
        OnBoardActivity.setShowOnBoard(false)
        grantStorage(app)
        // Every test starts as a free user; unpaid clears the list again so the next class does
        // not inherit a purchase added here.
        BillingClient.ownedPurchases.clear()
    }

    @After
    fun unpaid() = BillingClient.ownedPurchases.clear()

    /** A buyer, whose purchase check at start has run (a free user's resets the save location to 0). */
    private fun premium() {
        BillingClient.ownedPurchases["inapp"] = mutableListOf(Purchase(JSONObject().put("productId", AppPurchase.life_time_purchase)
            .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("acknowledged", true).toString(), ""))
        // Waits until the app's own purchase check has written its result, so that check can no
        // longer overwrite what the test sets next.
        waitFor { Prefs.contains("purchases") }
        Thread.sleep(500)
        // Runs the purchase query once more directly, so the purchase is in effect before the test
        // changes any setting.
        runBlocking { AppPurchase.getAvailableSubsAndPurchases() }
    }

    private fun compress(file: File) = runBlocking {
        // Returns the record and a status as a pair; the tests read first for the paths and second
        // for COMPRESSED_SUCCESSFULLY or COMPRESSION_FAILED.
        Files.compressImage(app, Image(originalName = file.name, originalPath = file.path, originalSize = file.length(), created = 5000))
    }

    @Test
    fun saveModesPutTheCopyWhereSetAndReplaceRemovesTheOriginal() {
        premium()
        SettingsActivity.saveLocation = 1
        val kept = writePhoto(File(dcim, "k.jpg"), date = "2021:02:03 04:05:06")
        // Save location 1 puts k.jpg's copy in the Auto Resizer folder as k_compressed.jpg and
        // keeps the original, because saveStrategy is still 0.
        assertEquals(File(appFolder, "k_compressed.jpg").path, compress(kept).first.compressedPath)
        assertTrue(kept.exists())
        // The copy keeps the original's EXIF date.
        assertEquals("2021:02:03 04:05:06", ExifInterface(File(appFolder, "k_compressed.jpg")).getAttribute(ExifInterface.TAG_DATETIME))

        SettingsActivity.saveStrategy = 1
        val moved = writePhoto(File(dcim, "m.jpg"))
        val (image, status) = compress(moved)
        assertEquals(Files.COMPRESSED_SUCCESSFULLY, status)
        // In replace mode the original is deleted and the record's originalPath now points at the
        // copy.
        assertEquals(File(appFolder, "m_compressed.jpg").path, image.originalPath)
        assertFalse(moved.exists())

        SettingsActivity.saveLocation = 0
        val beside = writePhoto(File(dcim, "b.png"))
        // Save location 0 writes the copy beside the original; a PNG original still gives a
        // _compressed.jpg copy.
        assertEquals(File(dcim, "b_compressed.jpg").path, compress(beside).first.compressedPath)
        // saveStrategy is still 1, so the PNG original is removed, and no temp_ file from the
        // replace step may remain.
        assertFalse(beside.exists() || File(dcim, "temp_b.png").exists())
        // Three records, one for each of k, m and b.
        assertEquals(3, ImageHelper.getCompressedImagesCount())
    }

    @Test
    fun replaceModeRestoresTheOriginalWhenTheCopyCannotBeWritten() {
        SettingsActivity.saveStrategy = 1
        val original = writePhoto(File(dcim, "r.jpg"))
        val bytes = original.readBytes()
        // A directory with the copy's name makes the copy impossible to write, which forces the
        // failure path of replace mode.
        File(dcim, "r_compressed.jpg").mkdirs()
        assertEquals(Files.COMPRESSION_FAILED, compress(original).second)
        // The original comes back byte for byte, the temp_ file is gone and no compressed record
        // is added.
        assertTrue(bytes.contentEquals(original.readBytes()))
        assertFalse(File(dcim, "temp_r.jpg").exists())
        assertEquals(0, ImageHelper.getCompressedImagesCount())
    }

    /**
     * The tree copies are placed, replace mode deletes the original, a copy is deleted, the card is searched; their EXIF step
     * (ExifInterface over openFileDescriptor "rw") does not run under Robolectric, so status and record are not checked.
     */
    @Test
    @Config(shadows = [ShadowTwoStorages::class])
    fun sdCardAndChosenTreeCopiesGoIntoTheTreesAppFolder() {
        premium()
        // Installs the tree provider, so the tree Uris below resolve to real folders.
        TreeProvider.install()
        SettingsActivity.sdCardPath = TreeProvider.treeUri(sdCard()).toString()
        SettingsActivity.saveStrategy = 1
        val onCard = writePhoto(File(sdCard(), "DCIM/s.jpg"), 400, 300)
        val size = onCard.length()
        val card = compress(onCard).first
        val cardCopy = File(sdCard(), "Auto Resizer/s_compressed.jpg")
        // The copy on the card is non-empty and smaller than the original, and in replace mode the
        // original is gone.
        assertTrue(cardCopy.length() in 1 until size)
        assertFalse(onCard.exists())
        // Deleting through the record's compressedPath removes the copy on the card.
        Files.delete(app, card.compressedPath)
        assertFalse(cardCopy.exists())

        SettingsActivity.saveStrategy = 0
        // Save location 2 uses the tree chosen in saveLocationPath; copies go into an Auto Resizer
        // folder inside it.
        SettingsActivity.saveLocation = 2
        val chosen = File(root, "Backup")
        SettingsActivity.saveLocationPath = TreeProvider.treeUri(chosen).toString()
        val photo = writePhoto(File(dcim, "t.jpg"), 400, 300)
        compress(photo)
        assertTrue(File(chosen, "Auto Resizer/t_compressed.jpg").length() in 1 until photo.length())
        // saveStrategy is 0 here, so the phone original stays.
        assertTrue(photo.exists())
        // replacing a phone photo by its tree copy points the record at the copy
        SettingsActivity.saveStrategy = 1
        val replaced = compress(writePhoto(File(dcim, "u.jpg"), 400, 300)).first
        assertFalse(File(dcim, "u.jpg").exists())
        assertEquals(replaced.compressedPath, replaced.originalPath)

        // a search of the card's DCIM finds the named photo, then nothing for a name that is not there
        writePhoto(File(sdCard(), "DCIM/Trip/x.jpg"), 40, 30)
        // Searches the card and returns the file with that name, found here in a subfolder of
        // DCIM.
        assertEquals("x.jpg", runBlocking { SearchFileInSDCard.start(app, "x.jpg") }!!.name)
        assertNull(runBlocking { SearchFileInSDCard.start(app, "y.jpg") })
    }

    /** Stop is read between images: pressed while the run starts, no image is compressed. */
    @Test
    fun stopEndsTheRunBeforeTheNextImage() {
        repeat(3) { writePhoto(File(dcim, "p$it.jpg")) }
        val dashboard = next(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        // Calls the slider's completion listener directly instead of dragging it.
        dashboard.findViewById<SlideToActView>(R.id.compressButton).let { it.onSlideCompleteListener!!.onSlideComplete(it) }
        // The first option of the dialog is compress now.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<ViewGroup>(R.id.optionsLayout).getChildAt(0).performClick()
        val compression = next(dashboard)
        // Stop is pressed straight after the screen is built, before the first image is handled.
        compression.findViewById<View>(R.id.stopCompressing).performClick()
        // The button first shows the stopping text; the run then ends and shows its result layout.
        assertEquals(app.getString(R.string.stopping), text(compression, R.id.stopCompressing))
        waitFor { compression.findViewById<View>(R.id.compressionResultLayout).visibility == View.VISIBLE }
        // The summary starts with the count, so "0 " means no image was compressed.
        assertTrue(text(compression, R.id.photosCompressedTv).startsWith("0 "))
        assertEquals(0, ImageHelper.getCompressedImagesCount())
    }

    @Test
    fun imageHelperQueriesSelectByFlagsAndPaths() {
        // Compressed records get a /c/ path and size 30, and uncompressed ones reuse none; each
        // original is 100, so a and b give 60 and 200 for the size sums below.
        fun add(name: String, compressed: Boolean, google: Boolean = false, nas: Boolean = false) = Image(
            originalName = name, originalPath = "/o/$name", originalSize = 100, compressed = compressed,
            compressedPath = if (compressed) "/c/$name" else null, compressedSize = if (compressed) 30 else 0,
            googleBackup = google, nasDriveBackup = nas).also { ImageHelper.addImage(it) }
        add("a", true, google = true)
        val b = add("b", true, nas = true)
        add("c", false, google = true)
        add("d", false)
        // c is the only uncompressed record with a backup flag.
        assertEquals(listOf("c"), ImageHelper.getUnCompressedBackedUpImages().map { it.originalName })
        // With this data, index 0 selects the Google Drive flag (a and c) and index 3 the NAS flag
        // (b).
        assertEquals(listOf("a", "c"), ImageHelper.getBackedUpImages(0).map { it.originalName })
        assertEquals(listOf("b"), ImageHelper.getBackedUpImages(3).map { it.originalName })
        // Compressed but not on Google Drive is b; compressed but not on the NAS is a; neither has
        // a Dropbox backup, hence 2.
        assertEquals(listOf("b"), ImageHelper.getCompressedNotBackedUpGoogleImages().map { it.originalName })
        assertEquals(listOf("a"), ImageHelper.getCompressedNotBackedUpNasImages().map { it.originalName })
        assertEquals(2, ImageHelper.getCompressedNotBackedUpDropBoxImages().size)
        assertEquals(2, ImageHelper.getCompressedImagesCount())
        assertEquals(60L, ImageHelper.getCompressedImagesSize())
        assertEquals(200L, ImageHelper.getCompressedImagesOriginalSize())
        assertTrue(ImageHelper.isAlreadyCompressed(b) && ImageHelper.exists(b))
        assertEquals("d", ImageHelper.getImage("/o/d")!!.originalName)

        ImageHelper.updateDropBoxBackUpImage(b, true)
        // Marking b as backed up to Dropbox leaves only a.
        assertEquals(1, ImageHelper.getCompressedNotBackedUpDropBoxImages().size)
        // Deletes by compressed path, which removes a.
        ImageHelper.deleteImage("/c/a")
        // an uncompressed record's compressed path is its original path
        ImageHelper.deleteImages(listOf("/c/b", "/o/c"))
        // Only d remains: a, b and c are gone.
        assertEquals(listOf("d"), DatabaseHelper.getDaoSession().imageDao.loadAll().map { it.originalName })

        // a failed backup of an image without a record records it as not backed up
        listOf(ImageHelper::updateNasDriveBackUpImage, ImageHelper::updateGoogleDriveBackUpImage, ImageHelper::updateOneDriveBackUpImage,
            ImageHelper::updateDropBoxBackUpImage).forEachIndexed { i, update -> update(Image(originalPath = "/o/f$i", originalSize = 100), false) }
        // Indexes 0 to 3 all come back empty, and the table holds d plus the four new records, 5
        // in all.
        assertTrue((0..3).all { ImageHelper.getBackedUpImages(it).isEmpty() })
        assertEquals(5, DatabaseHelper.getDaoSession().imageDao.count())
    }

    @Test
    fun compressibleTabGroupsByDaySelectsWithinFiveAndFiltersAndSorts() {
        // One day in milliseconds. b, a and c are dated 3, 1 and 2 days after the base time, and
        // the four x photos share one older day.
        val day = 86_400_000L
        listOf("b" to 30, "a" to 90, "c" to 60).forEachIndexed { i, (name, w) ->
            writePhoto(File(dcim, "$name.jpg"), w, w).setLastModified(1_600_000_000_000 + listOf(3, 1, 2)[i] * day)
        }
        repeat(4) { writePhoto(File(dcim, "x$it.jpg"), 10, 10).setLastModified(1_500_000_000_000) }
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        val fragment = (gallery.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter as GalleryActivity.PagerAdapter).getItem(0) as CompressibleFragment
        val adapter = fragment.requireView().findViewById<RecyclerView>(R.id.recycler).adapter as SectionAdapter
        waitFor { items(gallery).size == 7 }
        // four days, newest first, each a header followed by its images
        assertEquals(11, adapter.itemCount)
        // The first three days hold one image each, so headers sit at 0, 2 and 4, and the x day's
        // header at 6 is followed by its four images.
        assertEquals(listOf(0, 2, 4, 6), (0 until 11).filter { adapter.getSectionItemViewType(it) == 0 })
        // Newest day first: b (day 3), c (day 2), a (day 1).
        assertEquals(listOf("b.jpg", "c.jpg", "a.jpg"), adapter.allImages!!.take(3).map { it.originalName })

        repeat(5) { items(gallery)[it].performClick() }
        // A sixth selection is refused and opens the ad dialog, so the count stays at 5.
        items(gallery)[5].performClick()
        assertEquals(5, adapter.selectedImages.size)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.watchAd).performClick()
        // Runs the work posted by the ad button, after which the sixth click is accepted.
        shadowOf(Looper.getMainLooper()).idle()
        items(gallery)[5].performClick()
        assertEquals(6, adapter.selectedImages.size)
        adapter.selectAll()
        adapter.selectAll()
        // The two calls leave no selection and selection mode off.
        assertFalse(adapter.selection || adapter.selectedImages.isNotEmpty())

        val query = fragment.requireView().findViewById<EditText>(R.id.queryTv)
        query.setText("X")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // "X" finds the four lowercase x files, so the search ignores case.
        assertEquals(4, adapter.allImages!!.size)
        // A blank query brings back all seven images; the sort checks below need a, b and c in the
        // list.
        query.setText(" ")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Width 30, 60 and 90 for b, c and a give file sizes in that order, so smallest first is
        // "bca"; by time a, c, b is oldest first; the default order equals newest first.
        val orders = mapOf(R.id.sortTimeAsec to "acb", R.id.sortTimeDes to "bca", R.id.sortNameAsec to "abc",
            R.id.sortNameDes to "cba", R.id.sortSizeAsec to "bca", R.id.sortSizeDes to "acb", R.id.sortDefault to "bca")
        orders.forEach { (item, order) ->
            fragment.requireView().findViewById<View>(R.id.sortByButton).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            // Only the single-letter names a, b and c are compared; the x files are dropped by the
            // length filter.
            val names = adapter.allImages!!.map { it.originalName!!.removeSuffix(".jpg") }.filter { it.length == 1 }
            assertEquals(order, names.joinToString(""))
        }
    }

    @Test
    fun compressedTabSortsBySizeOfTheCopies() {
        // p is larger as an original (900 against 500) but smaller as a copy (100 against 300), so
        // p first proves the sort uses the copy size.
        listOf(Triple("p", 900L, 100L), Triple("q", 500L, 300L)).forEach { (name, original, copy) ->
            ImageHelper.addImage(Image(originalName = name, originalPath = "$dcim/$name.jpg", originalSize = original,
                compressed = true, compressedPath = "$dcim/${name}_compressed.jpg", compressedSize = copy))
        }
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        // The third tab is the compressed tab.
        gallery.findViewById<ViewGroup>(R.id.tabClickListeners).getChildAt(2).performClick()
        waitFor { items(gallery).size == 2 }
        val fragment = (gallery.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).adapter as GalleryActivity.PagerAdapter).getItem(2) as CompressedFragment
        // what its "Smallest first" does (its androidx popup is not shadowed by Robolectric)
        fragment.currentSortBy = fragment.ORDER_BY_SIZE_ASEC
        fragment.applyFilter()
        val adapter = fragment.requireView().findViewById<RecyclerView>(R.id.recycler).adapter as SectionAdapter
        assertEquals(listOf("p", "q"), adapter.allImages!!.map { it.originalName })
    }
}
