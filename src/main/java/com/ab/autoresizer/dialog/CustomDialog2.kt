package com.ab.autoresizer.dialog

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ab.autoresizer.R

/**
 * Lists the options of a string array with the selected one checked, and passes the chosen index
 * to callback. With adapterShowOptions the option at optionsIndex is marked with an arrow, because
 * choosing it opens further choices.
 */
class CustomDialog2(
    private val activity: Activity,
    private val title: String,
    private val selected: Int,
    private val optionsIndex: Int,
    private val layout: Int,
    private val options: Int,
    private val adapterShowOptions: Boolean = false,
    private val callback: (Int) -> Unit
) {

    fun show() {
        val dialogView: View = View.inflate(activity, layout, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)
        val showAlert = builder.create()

        dialogView.findViewById<TextView>(R.id.dialogTitle).text = title
        dialogView.findViewById<View>(R.id.dialogCancel).setOnClickListener {
            showAlert.dismiss()
        }

        val optionsGroup = dialogView.findViewById<RadioGroup>(R.id.optionsGroup)
        activity.resources.getStringArray(options).forEachIndexed { index, option ->
            optionsGroup.addView(RadioButton(activity).apply {
                id = View.generateViewId()
                text = option
                isChecked = index == selected
                if (adapterShowOptions && index == optionsIndex)
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_small, 0)
                // A click, not a change of the checked option, so choosing the selected option
                // again (to pick other days) also reaches callback.
                setOnClickListener {
                    showAlert.dismiss()
                    callback(index)
                }
            })
        }

        showAlert.show()
    }
}
