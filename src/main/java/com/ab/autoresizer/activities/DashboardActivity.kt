/*
 * Drives the app's main dashboard screen. Image counts and sizes come from ImagesRepo LiveData
 * through a small ViewModel, and drawer and card clicks start other activities. A slide gesture
 * optionally shows an interstitial ad, then offers compress, schedule or gallery choices. Every
 * onResume redraws storage stats, cloud-connection cards and the ad/premium area, and reloads
 * images once storage permission is granted. Shared state lives outside the activity, in
 * AppPurchase.purchases, the static flags on SettingsActivity and the companion flag openSchedule.
 */
package com.ab.autoresizer.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.ab.autoresizer.R
import com.ab.autoresizer.ads.AdManager
import com.ab.autoresizer.ads.WatchAdDialog
import com.ab.autoresizer.background.RecurringWorkForeground
import com.ab.autoresizer.database.ImageHelper
import com.ab.autoresizer.dialog.CustomDialog
import com.ab.autoresizer.dialog.CustomDialog2
import com.ab.autoresizer.dialog.RateUsDialog
import com.ab.autoresizer.dropbox.DropBoxAPI
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.onedrive.OneDrive
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.purchase.ConnectIfPurchased
import com.ab.autoresizer.purchase.ShowPurchaseDialog
import com.ab.autoresizer.repo.ImagesRepo
import com.ab.autoresizer.utils.MemoryStatus
import com.ab.autoresizer.utils.ProgressBarAnimation
import com.ab.autoresizer.utils.getPermission
import com.ab.autoresizer.utils.hide
import com.ab.autoresizer.utils.sendEvent
import com.ab.autoresizer.utils.show
import com.google.android.gms.ads.AdListener
import com.ncorti.slidetoact.SlideToActView
import kotlinx.android.synthetic.main.activity_dashboard.*

class DashboardActivity : AppCompatActivity() {

    // Each field is assigned the LiveData object ImagesRepo exposes, not a value read from it, so
    // anything ImagesRepo posts reaches the observers registered in onCreate.
    class ViewModel:androidx.lifecycle.ViewModel(){
        val totalImagesCount:MutableLiveData<Int> = ImagesRepo.totalImagesCount
        val totalImagesSize:MutableLiveData<Long> = ImagesRepo.totalImagesSize
        val compressedImagesCount = ImagesRepo.compressedImagesCount
        val compressedImagesSize = ImagesRepo.compressedImagesSize
        val isloading = ImagesRepo.isLoading
    }
    // Wraps the incoming context with AppLocale.setLocale before the activity uses it, so
    // resources load in the app's chosen language rather than only the system one.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    // Only logs the new locale's country; on API 24 and later the first entry of the locale list
    // is used, and older versions fall back to the single deprecated locale field.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val newLocale = newConfig.locales.get(0)
            println("New Locale: ${newLocale.country}")
        } else {
            val newLocale = newConfig.locale
            println("New Locale: ${newLocale.country}")
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        sendEvent(this,"open_dashboard")
        ShowPurchaseDialog.showIfConditionVerify(this)

        // ViewModelProvider keeps one ViewModel per activity scope, so rotations reuse it instead
        // of building a new one.
        val viewModel = ViewModelProvider(this).get(ViewModel::class.java)
        // Observers are tied to this activity's lifecycle, so they only run while it is started
        // and are dropped when it is destroyed; sizes go through MemoryStatus.formatSize while
        // counts are shown as plain integers.
        viewModel.totalImagesCount.observe(this,{
            findViewById<TextView>(R.id.allImagesCount).text = "$it"
        })
        viewModel.totalImagesSize.observe(this,{
            findViewById<TextView>(R.id.allImagesSize).text = MemoryStatus.formatSize(it)
        })
        viewModel.compressedImagesCount.observe(this,{
            findViewById<TextView>(R.id.compressedImagesCount).text = "$it"
        })
        viewModel.compressedImagesSize.observe(this,{
            findViewById<TextView>(R.id.compressedImagesSize).text = MemoryStatus.formatSize(it)
        })
        // The loading view follows the repo's isLoading flag, shown while true and hidden when
        // false.
        viewModel.isloading.observe(this,{
            if(it) loading.show()
                else loading.hide()
        })


        findViewById<ImageView>(R.id.openMenu).setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }

        findViewById<View>(R.id.settingsNav).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this,SettingsActivity::class.java))
        }

        // The flow is: optional interstitial ad, then a three-option dialog, while the slider is
        // reset right away.
        compressButton.onSlideCompleteListener = object : SlideToActView.OnSlideCompleteListener {
            override fun onSlideComplete(view: SlideToActView) {
                // The dialog is wrapped in runOnUiThread because callBack may also run from the
                // ad's close listener, not only from this slide callback.
                val callBack = {
                    runOnUiThread {
                        CustomDialog(this@DashboardActivity,
                            getString(R.string.compress),
                            R.layout.dialog_list,R.array.compressDialogOptions){index ->
                            if(index == 0){
                                // Free users with more than 5 images watch an ad before compressing
                                if(AppPurchase.purchases.isEmpty() && ImagesRepo.totalImagesCount.value?:0 > 5){
                                    // Example: with no purchases and a total count of 6, the ad
                                    // dialog runs first and its lambda opens CompressionActivity;
                                    // with 5, or a null count read as 0, compression opens
                                    // directly.
                                    WatchAdDialog(this@DashboardActivity) {
                                        startActivity(
                                            Intent(this@DashboardActivity, CompressionActivity::class.java)
                                        )
                                    }
                                } else {
                                    startActivity(Intent(this@DashboardActivity, CompressionActivity::class.java))
                                }
                            }else if(index == 1){
                                // Index 1 goes to the same schedule flow as the schedule card, so
                                // non-buyers see the purchase dialog here too.
                                showScheduleCompress()
                            }else if(index == 2){
                                startActivity(Intent(this@DashboardActivity, GalleryActivity::class.java))
                            }

                        }.show()
                    }
                }
                // The ad is only shown to users with no purchases and only when it has finished
                // loading; otherwise the dialog opens at once.
                val iAAd = AdManager.getIAAd()
                if (AppPurchase.purchases.isEmpty() && iAAd.isLoaded) {
                    iAAd.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            super.onAdClosed()
                            // A fresh interstitial is requested before the dialog opens, so a
                            // later slide can find a loaded ad.
                            AdManager.loadInterstitialAd()
                            callBack()
                        }
                    }
                    iAAd.show()
                } else {
                    callBack()
                }
                // This runs right after the ad or dialog is started, not after the user finishes
                // with them, so the slider returns to its start while the ad or dialog is still on
                // screen.
                runOnUiThread {
                    compressButton.resetSlider()
                }
            }
        }






        findViewById<View>(R.id.rateUsNav).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            // The drawer item passes true to show, while the startup call at the end of onCreate
            // uses the no-argument form.
            RateUsDialog(this).show(true)
        }
        findViewById<View>(R.id.ourAppsNav).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this,OurAppsActivity::class.java))
        }
        findViewById<View>(R.id.contactNav).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this,FeedbackActivity::class.java))
        }
        findViewById<View>(R.id.purchaseClick).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this,PurchaseActivity::class.java))
        }
        compressibleCard.setOnClickListener {
            // Both cards open the same GalleryActivity and differ only in the boolean extra,
            // "compressible" here and "compressed" below.
            startActivity(Intent(this, GalleryActivity::class.java).apply { putExtra("compressible",true) })
        }
        compressedImagesCard.setOnClickListener {
            startActivity(Intent(this, GalleryActivity::class.java).apply { putExtra("compressed",true) })

        }
        scheduleCard.setOnClickListener {
            showScheduleCompress()
        }


        // Reads this app's own version name for the drawer label; a NameNotFoundException is only
        // logged, and the label then keeps its layout text.
        try{
            findViewById<TextView>(R.id.versionName).setOnClickListener {
            }
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.versionName).text = "Version : ${packageInfo.versionName}"
        }catch (e:PackageManager.NameNotFoundException){
            e.printStackTrace()
        }
        // Called on every onCreate, including the restart triggered by a language change in
        // onResume.
        RateUsDialog(this).show()



    }

    // Runs on every return to the screen, so stats, cloud cards and purchase UI show changes made
    // in other activities, such as a new purchase or account connection.
    override fun onResume() {
        super.onResume()

        // Restart the activity when the app language has changed
        if(!AppLocale.getLanguageCurrent(this).equals(AppLocale.getLanguage(this),true)){
            // finish comes before startActivity with the same intent, so the old instance closes
            // and a new one is created whose attachBaseContext applies the new language.
            finish()
            startActivity(intent)
        }

        updateStats()
        checkDriveConnections()
        handlePurchaseUI()
        // The flag is cleared before the dialog opens, so the schedule dialog appears once per
        // time the flag is set, not on every later resume.
        if(openSchedule) {
            openSchedule = !openSchedule
            showScheduleCompress()
        }
        // Without storage read permission, the image reload waits for getPermission's callback;
        // when permission is already granted it starts right away.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            getPermission {
                ImagesRepo.updateImagesAsync()
            }
        else
            ImagesRepo.updateImagesAsync()

    }
    // Removing all views first keeps repeated onResume calls from stacking banners; after a
    // purchase the area is left empty.
    private fun handlePurchaseUI() {
        adLayout.removeAllViews()
        val isUserBoughtApp = AppPurchase.purchases.isNotEmpty()
        if (!isUserBoughtApp)
            adLayout.addView(AdManager.getBannerAd())

        // Any purchase removes the banner, but only the "life_time_purchase" SKU hides the premium
        // entry, so other purchases still leave it visible.
        if(AppPurchase.purchases.any { it.sku == "life_time_purchase" })
            premium.visibility = View.GONE
        else
            premium.visibility = View.VISIBLE
    }

    private fun updateStats() {
        // Used percentage of external storage, for example 64 total and 16 available gives
        // (64-16)/64*100 = 75 as the animation target.
        val max = ((MemoryStatus.extGbTotal- MemoryStatus.extGbAvailable) / (MemoryStatus.extGbTotal) *100).toInt()
        // Each bar is reset to 0 with a max of 100 so the animation starts from empty every time
        // updateStats runs.
        storageSeek.max = 100
        storageSeek.progress = 0
        ProgressBarAnimation(storageSeek,0f,max.toFloat()).apply {
            start()
        }
        storageTv.text = "${"%.2f".format(MemoryStatus.extGbAvailable)}/${"%.2f".format(MemoryStatus.extGbTotal)} GB"
        // Saved bytes are the original size of compressed images minus their current size, for
        // example 10 MB original and 4 MB now gives 6 MB shown as text.
        val totalSavedBytes = (ImageHelper.getCompressedImagesOriginalSize() - ImageHelper.getCompressedImagesSize())
        storageSavedSeek.max = 100
        storageSavedSeek.progress = 0
        // This bar is all-or-nothing: it fills to 100 whenever any bytes were saved and stays at 0
        // when the difference is exactly zero.
        ProgressBarAnimation(storageSavedSeek,0f,if(totalSavedBytes == 0L) 0f else 100f ).apply {
            start()
        }
        storageSavedTv.text = "${MemoryStatus.formatSize(totalSavedBytes)}"

        // These three bars always animate to full, no matter what data is present.
        ProgressBarAnimation(progress1,0f,100f).apply {
            start()
        }

        ProgressBarAnimation(progress2,0f,100f).apply {
            start()
        }

        ProgressBarAnimation(progress3,0f,100f).apply {
            start()
        }

    }

    // Each local function sets one cloud card's check badge, icon, label, text color and click
    // action. A connected card starts UploadingActivity and a disconnected one calls
    // ConnectIfPurchased, both with the same index: 0 Google Drive, 1 OneDrive, 2 Dropbox, 3 NAS.
    private fun checkDriveConnections() {
        val isUserBoughtApp = AppPurchase.purchases.isNotEmpty()

        // The diamond on the schedule card is shown only to users with no purchases.
        findViewById<ImageView>(R.id.scheduleCompressDiamondIcon).visibility = if(isUserBoughtApp) View.GONE else View.VISIBLE

        // Connection state comes from SettingsActivity.googleConnected as it is at this call; a
        // later change shows up on the next onResume.
        fun googleDriveUI(): Boolean {
            var chooser = findViewById<ImageView>(R.id.googleDriveCheck)
            if (SettingsActivity.googleConnected) {
                chooser.setImageResource(if(isUserBoughtApp) R.drawable.ic_check_green_enable else R.drawable.ic_diamond)
                chooser.setColorFilter(0)
                findViewById<ImageView>(R.id.googleDriveIcon).setImageResource(R.drawable.ic_google_drive_enable)
                findViewById<TextView>(R.id.googleDriveText).text = getString(R.string.backup_to_google_drive)
                findViewById<TextView>(R.id.googleDriveText).setTextColor(ContextCompat.getColor(this,R.color.colorBlack))
                findViewById<View>(R.id.googleDriveButton).setOnClickListener {
                    UploadingActivity.start(this, 0)
                }
            }
            else {
                chooser.setImageResource(if(isUserBoughtApp) R.drawable.ic_check_green else R.drawable.ic_diamond)
                // Free users see the diamond in both states, but it is tinted with the primary
                // color only while disconnected; a color filter of 0 leaves the drawable untinted.
                chooser.setColorFilter(if(!isUserBoughtApp) ContextCompat.getColor(this,R.color.colorPrimary) else 0)
                findViewById<ImageView>(R.id.googleDriveIcon).setImageResource(R.drawable.ic_google_drive)
                findViewById<TextView>(R.id.googleDriveText).text = getString(R.string.connect_google_drive)
                findViewById<TextView>(R.id.googleDriveText).setTextColor(ContextCompat.getColor(this,R.color.colorText))

                findViewById<View>(R.id.googleDriveButton).setOnClickListener {
                    ConnectIfPurchased(this, 0)
                }
            }
            // The returned purchase flag is ignored by the caller below.
            return isUserBoughtApp
        }

        fun oneDriveUI() {
            var chooser = findViewById<ImageView>(R.id.oneDriveCheck)
            if (SettingsActivity.oneDriveConnected) {
                chooser.setImageResource(if(isUserBoughtApp) R.drawable.ic_check_green_enable else R.drawable.ic_diamond)
                chooser.setColorFilter(0)
                findViewById<ImageView>(R.id.oneDriveIcon).setImageResource(R.drawable.ic_one_drive_enable)
                findViewById<TextView>(R.id.oneDriveText).text = getString(R.string.backup_to_onedrive)
                findViewById<TextView>(R.id.oneDriveText).setTextColor(ContextCompat.getColor(this,R.color.colorBlack))
                findViewById<View>(R.id.oneDriveButton).setOnClickListener {
                    UploadingActivity.start(this, 1)
                }
            }
            else {
                chooser.setImageResource(if(isUserBoughtApp) R.drawable.ic_check_green else R.drawable.ic_diamond)
                chooser.setColorFilter(if(!isUserBoughtApp) ContextCompat.getColor(this,R.color.colorPrimary) else 0)
                findViewById<ImageView>(R.id.oneDriveIcon).setImageResource(R.drawable.ic_one_drive)
                findViewById<TextView>(R.id.oneDriveText).text = getString(R.string.connect_onedrive)
                findViewById<TextView>(R.id.oneDriveText).setTextColor(ContextCompat.getColor(this,R.color.colorText))
                findViewById<View>(R.id.oneDriveButton).setOnClickListener {
                    ConnectIfPurchased(this, 1)
                }
            }
        }

        fun dropBoxUI() {
            var chooser = findViewById<ImageView>(R.id.dropBoxCheck)
            if (DropBoxAPI.isLogin()) {
                chooser.setImageResource(if(isUserBoughtApp) R.drawable.ic_check_green_enable else R.drawable.ic_diamond)
                chooser.setColorFilter(0)
                findViewById<ImageView>(R.id.dropBoxIcon).setImageResource(R.drawable.ic_drop_box_enable)
                findViewById<TextView>(R.id.dropBoxText).text = getString(R.string.backup_to_dropbox)
                findViewById<TextView>(R.id.dropBoxText).setTextColor(ContextCompat.getColor(this,R.color.colorBlack))
                findViewById<View>(R.id.dropBoxButton).setOnClickListener {
                    UploadingActivity.start(this, 2)
                }
            }
            else {
                chooser.setImageResource(if(isUserBoughtApp) R.drawable.ic_check_green else R.drawable.ic_diamond)
                chooser.setColorFilter(if(!isUserBoughtApp) ContextCompat.getColor(this,R.color.colorPrimary) else 0)
                findViewById<ImageView>(R.id.dropBoxIcon).setImageResource(R.drawable.ic_drop_box)
                findViewById<TextView>(R.id.dropBoxText).text = getString(R.string.connect_dropbox)
                findViewById<TextView>(R.id.dropBoxText).setTextColor(ContextCompat.getColor(this,R.color.colorText))
                findViewById<View>(R.id.dropBoxButton).setOnClickListener {
                    ConnectIfPurchased(this, 2)
                }
            }
        }

        fun nasUI(): Boolean {
            var chooser = findViewById<ImageView>(R.id.nasCheck)
            // The NAS card counts as connected whenever SettingsActivity.nas is non-null, with no
            // further check.
            if (SettingsActivity.nas != null) {
                chooser.setImageResource(if(!isUserBoughtApp) R.drawable.ic_diamond else R.drawable.ic_check_green_enable)
                chooser.setColorFilter(0)
                findViewById<ImageView>(R.id.nasIcon).setImageResource(R.drawable.ic_nas_enable)
                findViewById<TextView>(R.id.nasText).text = getString(R.string.backup_to_nas)
                findViewById<TextView>(R.id.nasText).setTextColor(ContextCompat.getColor(this,R.color.colorBlack))
                // The second listener replaces the first one
                findViewById<View>(R.id.nasButton).setOnClickListener {
                    ConnectIfPurchased(this, 3)
                }
                findViewById<View>(R.id.nasButton).setOnClickListener {
                    UploadingActivity.start(this, 3)
                }
            }
            else {
                chooser.setImageResource(if(!isUserBoughtApp) R.drawable.ic_diamond else R.drawable.ic_check_green)
                chooser.setColorFilter(if(!isUserBoughtApp) ContextCompat.getColor(this,R.color.colorPrimary) else 0)
                findViewById<ImageView>(R.id.nasIcon).setImageResource(R.drawable.ic_nas)
                findViewById<TextView>(R.id.nasText).text = getString(R.string.connect_nas)
                findViewById<TextView>(R.id.nasText).setTextColor(ContextCompat.getColor(this,R.color.colorText))
                findViewById<View>(R.id.nasButton).setOnClickListener {
                    ConnectIfPurchased(this, 3)
                }
            }
            return isUserBoughtApp
        }

        // The cards are first drawn from cached state so the screen fills at once; OneDrive is
        // then checked again below and may redraw its card.
        googleDriveUI()
        oneDriveUI()
        dropBoxUI()
        nasUI()


        try {
            // The callback writes the result back to SettingsActivity.oneDriveConnected and
            // redraws the OneDrive card with the same rules as oneDriveUI, on the UI thread since
            // the callback thread is not assumed to be the main one. isUserBoughtApp is the value
            // captured when checkDriveConnections started.
            OneDrive.checkAuth(this@DashboardActivity) { isLogin ->
                SettingsActivity.oneDriveConnected = isLogin
                runOnUiThread {
                    if (isLogin) {
                        findViewById<ImageView>(R.id.oneDriveCheck).setImageResource(if(isUserBoughtApp) R.drawable.ic_check_green_enable else R.drawable.ic_diamond)
                        findViewById<ImageView>(R.id.oneDriveCheck).setColorFilter(0)
                        findViewById<ImageView>(R.id.oneDriveIcon).setImageResource(R.drawable.ic_one_drive_enable)
                        findViewById<TextView>(R.id.oneDriveText).text = getString(R.string.backup_to_onedrive)
                        findViewById<TextView>(R.id.oneDriveText).setTextColor(ContextCompat.getColor(this,R.color.colorBlack))
                        findViewById<View>(R.id.oneDriveButton).setOnClickListener {
                            UploadingActivity.start(this, 1)
                        }
                    }
                    else {
                        findViewById<ImageView>(R.id.oneDriveCheck).setImageResource(if(isUserBoughtApp) R.drawable.ic_check_green else R.drawable.ic_diamond)
                        findViewById<ImageView>(R.id.oneDriveCheck).setColorFilter(if(!isUserBoughtApp) ContextCompat.getColor(this,R.color.colorPrimary) else 0)
                        findViewById<ImageView>(R.id.oneDriveIcon).setImageResource(R.drawable.ic_one_drive)
                        findViewById<TextView>(R.id.oneDriveText).text = getString(R.string.connect_onedrive)
                        findViewById<TextView>(R.id.oneDriveText).setTextColor(ContextCompat.getColor(this,R.color.colorText))
                        findViewById<View>(R.id.oneDriveButton).setOnClickListener {
                            ConnectIfPurchased(this, 1)
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            // Only exceptions thrown while calling checkAuth reach this catch; errors raised later
            // inside its callback are not covered.
            e.printStackTrace()
        }
    }

    // Non-buyers only get the purchase dialog. Buyers pick a strategy in a list that starts at the
    // current SettingsActivity.backupStrategy, and the choice either cancels, picks a custom time,
    // or schedules recurring work.
    fun showScheduleCompress(){
        if (AppPurchase.purchases.isEmpty()) ShowPurchaseDialog(this)
        else {
            CustomDialog2(this,
                getString(R.string.set_auto_compress_time),
                SettingsActivity.backupStrategy,7, R.layout.dialog_list2, R.array.compressionStrategy,
                adapterShowOptions = true
            ) { which ->
                if(which == 0) {
                    // Choice 0 stores 0 as the strategy and removes the recurring work rather than
                    // scheduling it.
                    SettingsActivity.backupStrategy = which
                    RecurringWorkForeground.removeWork(this)
                } else {
                    // Choice 7 opens a day-and-time chooser seeded from SettingsActivity.weekDays
                    // and daysHrShow, and work is scheduled only in that dialog's callback.
                    // backupStrategy is not assigned in this branch.
                    if(which == 7)
                        CustomDialog(this, getString(R.string.set_auto_compress_time),
                            R.layout.dialog_choose_time, null, SettingsActivity.weekDays, setTimeOf = SettingsActivity.daysHrShow){
                            RecurringWorkForeground.scheduleWork(this)
                        }.show()
                    else {
                        // Any other choice is stored first, so scheduleWork runs after the new
                        // strategy is in place.
                        SettingsActivity.backupStrategy = which
                        RecurringWorkForeground.scheduleWork(this)
                    }
                }
            }
                .show()
        }
    }

    companion object {
        /**
         * Kept in the companion object, so it is shared by all instances and survives the activity
         * restart in onResume; when true at resume the schedule dialog opens and the flag goes
         * back to false.
         */
        var openSchedule = false
    }
}
