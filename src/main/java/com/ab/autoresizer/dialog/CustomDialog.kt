/*
 * Shows one dialog built from the given layout, wiring its title and cancel views first and
 * filling the rest according to the arguments. With an options array it adds one clickable row per
 * entry and returns that entry's index. With weekDays it shows a checkbox per day and a time
 * picker preset from the stored schedule. Saving writes backupDays, backupHr, daysHrShow and
 * backupStrategy through SettingsActivity before the callback runs, so the callback can schedule
 * work from the new values.
 */
package com.ab.autoresizer.dialog

import android.app.Activity
import android.app.AlertDialog
import android.text.format.DateFormat
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import com.ab.autoresizer.R
import com.ab.autoresizer.activities.SettingsActivity
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * With options (a string array) the dialog lists them and passes the chosen index to callback.
 * With weekDays it lets the user pick some of those days and an hour, stores them as the
 * chosen-days schedule (backupStrategy 7) and then calls callback with 7. setTimeOf is the current
 * choice as the user reads it.
 */
class CustomDialog(
    private val activity: Activity,
    private val title: String,
    private val layout: Int,
    private val options: Int?,
    private val weekDays: List<Int>? = null,
    private val setTimeOf: String? = null,
    private val callback: (Int) -> Unit
) {

    // "K" counts hours 0-11 like Calendar.HOUR, which the worker sets from this text, so 12:30 AM
    // is stored as "0:30 AM". AM/PM stay English whatever the locale.
    private val hourFormat = SimpleDateFormat("K:mm a", Locale.US)

    fun show() {
        val dialogView: View = View.inflate(activity, layout, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        // The dialog is created before the sections are filled, so that their click listeners can
        // dismiss it.
        val showAlert = builder.create()

        dialogView.findViewById<TextView>(R.id.dialogTitle).text = title
        dialogView.findViewById<View>(R.id.dialogCancel).setOnClickListener {
            showAlert.dismiss()
        }

        if (options != null) showOptions(dialogView, showAlert, options)
        // Both sections are filled when both arguments are given, so the layout must then hold the
        // views of each.
        if (weekDays != null) showDaysAndTime(dialogView, showAlert, weekDays)

        showAlert.show()
    }

    private fun showOptions(dialogView: View, showAlert: AlertDialog, options: Int) {
        val optionsLayout = dialogView.findViewById<LinearLayout>(R.id.optionsLayout)
        // 16 dp converted to pixels: at density 2.0 this gives 32 px of padding on every side.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        activity.resources.getStringArray(options).forEachIndexed { index, option ->
            optionsLayout.addView(TextView(activity).apply {
                text = option
                textSize = 16f
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    // Dismissed before the callback, so a callback that redraws the screen or
                    // opens another dialog does not find this one still showing.
                    showAlert.dismiss()
                    callback(index)
                }
            })
        }
    }

    private fun showDaysAndTime(dialogView: View, showAlert: AlertDialog, days: List<Int>) {
        dialogView.findViewById<TextView>(R.id.currentSchedule).apply {
            text = setTimeOf
            visibility = if (setTimeOf.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        // The names are indexed by Calendar.DAY_OF_WEEK, the values the days are kept as.
        val dayNames = DateFormatSymbols.getInstance().weekdays
        val chosenDays = SettingsActivity.backupDays
        val daysLayout = dialogView.findViewById<LinearLayout>(R.id.daysLayout)
        val checkBoxes = days.map { day ->
            CheckBox(activity).apply {
                // Calendar.SUNDAY is 1 and SATURDAY is 7, and these values index the names
                // directly; entry 0 of the array is unused.
                text = dayNames[day]
                isChecked = chosenDays.contains(day)
                daysLayout.addView(this)
            }
        }

        val time = Calendar.getInstance()
        try {
            // The parse keeps only the hour and minute that are read below; for example, "9:00 PM"
            // gives HOUR_OF_DAY 21. If parsing fails, time stays at the current moment and the
            // picker starts there.
            time.time = hourFormat.parse(SettingsActivity.backupHr)!!
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val timePicker = dialogView.findViewById<TimePicker>(R.id.timePicker)
        timePicker.setIs24HourView(DateFormat.is24HourFormat(activity))
        @Suppress("DEPRECATION")
        timePicker.currentHour = time.get(Calendar.HOUR_OF_DAY)
        @Suppress("DEPRECATION")
        timePicker.currentMinute = time.get(Calendar.MINUTE)

        dialogView.findViewById<View>(R.id.dialogSave).setOnClickListener {
            // Days are kept in the order of weekDays, not in the order they were ticked.
            val selected = days.filterIndexed { index, _ -> checkBoxes[index].isChecked }
            // With no day ticked, nothing is saved and the dialog stays open.
            if (selected.isEmpty()) {
                Toast.makeText(activity, R.string.dialog_choose_a_day, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            @Suppress("DEPRECATION")
            time.set(Calendar.HOUR_OF_DAY, timePicker.currentHour)
            @Suppress("DEPRECATION")
            time.set(Calendar.MINUTE, timePicker.currentMinute)

            val shortNames = DateFormatSymbols.getInstance().shortWeekdays
            SettingsActivity.backupDays = selected
            // 21:00 is stored as "9:00 PM" and 00:30 as "0:30 AM". daysHrShow is for display only
            // and uses local short day names and the device's time format.
            SettingsActivity.backupHr = hourFormat.format(time.time)
            SettingsActivity.daysHrShow = selected.joinToString(", ") { shortNames[it] } + " " +
                    DateFormat.getTimeFormat(activity).format(time.time)
            // Set here as well, so saving this dialog switches to the chosen-days schedule even if
            // the callback does nothing.
            SettingsActivity.backupStrategy = 7

            showAlert.dismiss()
            callback(7)
        }
    }
}
