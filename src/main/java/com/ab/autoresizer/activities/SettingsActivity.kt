package com.ab.autoresizer.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ab.autoresizer.R
import com.ab.autoresizer.background.RecurringWorkForeground
import com.ab.autoresizer.dialog.CustomDialog
import com.ab.autoresizer.dropbox.DropBoxAPI
import com.ab.autoresizer.google.GoogleSignInHelper
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.purchase.ConnectIfPurchased
import com.ab.autoresizer.purchase.ShowPurchaseDialog
import com.ab.autoresizer.utils.BOTH
import com.ab.autoresizer.utils.DATA
import com.ab.autoresizer.utils.NASConfig
import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.WIFI
import com.google.gson.Gson
import java.util.Calendar
import java.util.Locale
import signin.MicrosoftSignIn

class SettingsActivity : AppCompatActivity() {

    private val SD_CARD_REQ_CODE = 9898
    private val SAVE_LOCATION_REQ_CODE = 9899

    // backUpOn values in the order of the network options on screen
    private val networks = listOf(WIFI, BOTH, DATA)

    private lateinit var languages: Array<String>

    // Set while the screen checks options itself: RadioGroup.check also reports the option it
    // unchecks, so only the user's own choices may reach the settings.
    private var checking = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<Button>(R.id.closeButton).setOnClickListener {
            finish()
        }

        bindChoice(R.id.backupStrategyGroup, resources.getStringArray(R.array.compressionStrategy), { backupStrategy }) { which ->
            chooseSchedule(which)
        }
        findViewById<Button>(R.id.changeDaysButton).setOnClickListener {
            chooseSchedule(7)
        }

        bindChoice(R.id.syncStrategyGroup, resources.getStringArray(R.array.settings_sync_strategy), { syncStrategy }) { which ->
            // Backing up the compressed copy is a premium feature, like everything a lost
            // purchase resets in AppPurchase.
            if (which != 0 && AppPurchase.purchases.isEmpty()) ShowPurchaseDialog(this)
            else syncStrategy = which
        }
        bindChoice(R.id.backUpOnGroup, resources.getStringArray(R.array.settings_back_up_on), { networks.indexOf(backUpOn) }) { which ->
            backUpOn = networks[which]
        }
        bindChoice(R.id.saveStrategyGroup, resources.getStringArray(R.array.settings_save_strategy), { saveStrategy }) { which ->
            saveStrategy = which
        }
        bindChoice(R.id.saveLocationGroup, resources.getStringArray(R.array.settings_save_location), { saveLocation }) { which ->
            when {
                which != 0 && AppPurchase.purchases.isEmpty() -> ShowPurchaseDialog(this)
                // The chosen folder is stored first; saveLocation follows in onActivityResult.
                which == 2 && saveLocationPath.isEmpty() -> openDocumentTree(SAVE_LOCATION_REQ_CODE)
                else -> saveLocation = which
            }
        }
        findViewById<Button>(R.id.chooseSaveLocationButton).setOnClickListener {
            if (AppPurchase.purchases.isEmpty()) ShowPurchaseDialog(this)
            else openDocumentTree(SAVE_LOCATION_REQ_CODE)
        }
        findViewById<Button>(R.id.chooseSdCardButton).setOnClickListener {
            openDocumentTree(SD_CARD_REQ_CODE)
        }

        findViewById<Switch>(R.id.autoSyncSwitch).setOnCheckedChangeListener { view, isChecked ->
            if (isChecked == autoSync) return@setOnCheckedChangeListener
            if (isChecked && AppPurchase.purchases.isEmpty()) {
                ShowPurchaseDialog(this)
                view.isChecked = false
            } else {
                autoSync = isChecked
            }
        }
        findViewById<Switch>(R.id.backgroundNotificationsSwitch).setOnCheckedChangeListener { _, isChecked ->
            backgroundNotifications = isChecked
        }

        // The codes are the app's languages; each is shown by its own name.
        languages = resources.getStringArray(R.array.settings_language_codes)
        val languageNames = languages.map { code ->
            Locale(code).let { it.getDisplayLanguage(it).replaceFirstChar { c -> c.titlecase(it) } }
        }.toTypedArray()
        bindChoice(R.id.languageGroup, languageNames, { languages.indexOfFirst { it.equals(AppLocale.getLanguage(this), true) } }) { which ->
            // The choice is kept where AppLocale reads it; recreating applies it to this screen,
            // and the dashboard restarts itself on resume when the language differs.
            Prefs.putString("Language", languages[which])
            recreate()
        }
    }

    override fun onResume() {
        super.onResume()
        // Drives are connected in other screens and a purchase can change in the meantime, so the
        // whole screen is redrawn from the stored settings.
        showSettings()
    }

    private fun showSettings() {
        checkChoice(R.id.backupStrategyGroup, backupStrategy)
        findViewById<TextView>(R.id.scheduleDaysText).apply {
            text = daysHrShow
            visibility = if (backupStrategy == 7) View.VISIBLE else View.GONE
        }
        checkChoice(R.id.syncStrategyGroup, syncStrategy)
        checkChoice(R.id.backUpOnGroup, networks.indexOf(backUpOn))
        checkChoice(R.id.saveStrategyGroup, saveStrategy)
        checkChoice(R.id.saveLocationGroup, saveLocation)
        findViewById<TextView>(R.id.saveLocationPathText).text =
            if (saveLocationPath.isEmpty()) getString(R.string.settings_not_chosen) else Uri.decode(saveLocationPath)
        findViewById<TextView>(R.id.sdCardPathText).text =
            sdCardPath?.let { Uri.decode(it) } ?: getString(R.string.settings_not_chosen)
        findViewById<Switch>(R.id.autoSyncSwitch).isChecked = autoSync
        findViewById<Switch>(R.id.backgroundNotificationsSwitch).isChecked = backgroundNotifications

        // Index of each drive as ConnectIfPurchased takes it: 0 Google, 1 OneDrive, 2 Dropbox, 3 NAS
        showDrive(R.id.googleDriveStatus, R.id.googleDriveButton, googleConnected, 0) {
            GoogleSignInHelper.signOut(this)
            googleConnected = false
        }
        showDrive(R.id.oneDriveStatus, R.id.oneDriveButton, oneDriveConnected, 1) {
            // Signed out too, or the dashboard's checkAuth and the scheduled run still find the account
            MicrosoftSignIn.signOut(this)
            oneDriveConnected = false
            Prefs.remove("OneDriveToken")
        }
        showDrive(R.id.dropBoxStatus, R.id.dropBoxButton, DropBoxAPI.isLogin(), 2) {
            DropBoxAPI.logout()
        }
        showDrive(R.id.nasStatus, R.id.nasButton, nas != null, 3) {
            nas = null
        }
    }

    private fun showDrive(statusId: Int, buttonId: Int, connected: Boolean, drive: Int, disconnect: () -> Unit) {
        findViewById<TextView>(statusId).text =
            getString(if (connected) R.string.settings_connected else R.string.settings_not_connected)
        findViewById<Button>(buttonId).apply {
            text = getString(if (connected) R.string.settings_disconnect else R.string.settings_connect)
            setOnClickListener {
                if (connected) {
                    disconnect()
                    showSettings()
                } else {
                    ConnectIfPurchased(this@SettingsActivity, drive)
                }
            }
        }
    }

    /**
     * Fills the group with one radio button per option and hands a new choice to onChoose. The
     * group is then checked again from the stored value, so a choice that is refused or still
     * waits for a picker does not stay checked.
     */
    private fun bindChoice(groupId: Int, options: Array<String>, current: () -> Int, onChoose: (Int) -> Unit) {
        val group = findViewById<RadioGroup>(groupId)
        for (option in options) {
            group.addView(RadioButton(this).apply {
                id = View.generateViewId()
                text = option
            })
        }
        checkChoice(groupId, current())
        group.setOnCheckedChangeListener { _, checkedId ->
            val which = group.indexOfChild(group.findViewById(checkedId))
            if (checking || which < 0 || which == current()) return@setOnCheckedChangeListener
            onChoose(which)
            showSettings()
        }
    }

    private fun checkChoice(groupId: Int, index: Int) {
        val group = findViewById<RadioGroup>(groupId)
        checking = true
        group.check(group.getChildAt(index)?.id ?: View.NO_ID)
        checking = false
    }

    // Scheduling is for buyers only, as on the dashboard; turning it off is always allowed.
    private fun chooseSchedule(which: Int) {
        if (which != 0 && AppPurchase.purchases.isEmpty()) {
            ShowPurchaseDialog(this)
            return
        }
        when (which) {
            0 -> {
                backupStrategy = 0
                RecurringWorkForeground.removeWork(this)
            }
            // The days dialog stores strategy 7 with its days and hour; work is scheduled from its
            // callback only.
            7 -> CustomDialog(this, getString(R.string.set_auto_compress_time),
                R.layout.dialog_choose_time, null, weekDays, setTimeOf = daysHrShow) {
                RecurringWorkForeground.scheduleWork(this)
                showSettings()
            }.show()
            else -> {
                backupStrategy = which
                RecurringWorkForeground.scheduleWork(this)
            }
        }
    }

    private fun openDocumentTree(requestCode: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val treeUri = data?.data
        if (resultCode != Activity.RESULT_OK || treeUri == null) return
        if (requestCode != SD_CARD_REQ_CODE && requestCode != SAVE_LOCATION_REQ_CODE) return
        try {
            // The permission is kept across restarts, so the scheduled work can still write there.
            contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        if (requestCode == SD_CARD_REQ_CODE) {
            sdCardPath = treeUri.toString()
        } else {
            saveLocationPath = treeUri.toString()
            saveLocation = 2
        }
        showSettings()
    }

    /**
     * Every setting is read from and written to Prefs at once, so the worker, the service and a
     * process that WorkManager started fresh all see the latest value.
     */
    companion object {
        private const val MINUTE = 60_000L

        /**
         * Periods of backupStrategy 1..6 in milliseconds, in the order of R.array.compressionStrategy:
         * 15 minutes, 30 minutes, 1 hour, 6 hours, 12 hours, 1 day.
         */
        val minutes = listOf(15 * MINUTE, 30 * MINUTE, 60 * MINUTE, 360 * MINUTE, 720 * MINUTE, 1440 * MINUTE)

        /**
         * Every day of the week as Calendar.DAY_OF_WEEK values; backupDays holds the chosen ones.
         */
        val weekDays = listOf(
            Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY
        )

        var googleConnected: Boolean
            get() = Prefs.getBoolean("GoogleConnected", false)
            set(value) {
                Prefs.putBoolean("GoogleConnected", value)
            }

        var oneDriveConnected: Boolean
            get() = Prefs.getBoolean("OneDriveConnected", false)
            set(value) {
                Prefs.putBoolean("OneDriveConnected", value)
            }

        // Null while no NAS is saved
        var nas: NASConfig?
            get() = Prefs.getString("NAS", null)?.let { Gson().fromJson(it, NASConfig::class.java) }
            set(value) {
                if (value == null) Prefs.remove("NAS")
                else Prefs.putString("NAS", Gson().toJson(value))
            }

        // 0 off, 1..6 a period from minutes, 7 the chosen backupDays at backupHr
        var backupStrategy: Int
            get() = Prefs.getInt("BackupStrategy", 0)
            set(value) {
                Prefs.putInt("BackupStrategy", value)
            }

        var backupDays: List<Int>
            get() = (Prefs.getString("BackupDays", null) ?: "").split(",").mapNotNull { it.toIntOrNull() }
            set(value) {
                Prefs.putString("BackupDays", value.joinToString(","))
            }

        // "h:mm AM" or "h:mm PM", always with English markers, as the worker parses it
        var backupHr: String
            get() = Prefs.getString("BackupHr", null) ?: "9:00 PM"
            set(value) {
                Prefs.putString("BackupHr", value)
            }

        // The chosen days and hour as the user reads them
        var daysHrShow: String
            get() = Prefs.getString("DaysHrShow", null) ?: ""
            set(value) {
                Prefs.putString("DaysHrShow", value)
            }

        // 1 backs up the compressed copy, any other value the original
        var syncStrategy: Int
            get() = Prefs.getInt("SyncStrategy", 0)
            set(value) {
                Prefs.putInt("SyncStrategy", value)
            }

        // 0 keeps the original, 1 replaces it
        var saveStrategy: Int
            get() = Prefs.getInt("SaveStrategy", 0)
            set(value) {
                Prefs.putInt("SaveStrategy", value)
            }

        // 0 beside the original, 1 the app folder, 2 the document tree in saveLocationPath
        var saveLocation: Int
            get() = Prefs.getInt("SaveLocation", 0)
            set(value) {
                Prefs.putInt("SaveLocation", value)
            }

        var saveLocationPath: String
            get() = Prefs.getString("SaveLocationPath", null) ?: ""
            set(value) {
                Prefs.putString("SaveLocationPath", value)
            }

        var autoSync: Boolean
            get() = Prefs.getBoolean("AutoSync", false)
            set(value) {
                Prefs.putBoolean("AutoSync", value)
            }

        // WIFI, BOTH or DATA
        var backUpOn: Int
            get() = Prefs.getInt("BackUpOn", WIFI)
            set(value) {
                Prefs.putInt("BackUpOn", value)
            }

        var backgroundNotifications: Boolean
            get() = Prefs.getBoolean("BackgroundNotifications", true)
            set(value) {
                Prefs.putBoolean("BackgroundNotifications", value)
            }

        // The SD card's document tree URI; null until access is granted
        var sdCardPath: String?
            get() = Prefs.getString("SDCardPath", null)
            set(value) {
                if (value == null) Prefs.remove("SDCardPath")
                else Prefs.putString("SDCardPath", value)
            }
    }
}
