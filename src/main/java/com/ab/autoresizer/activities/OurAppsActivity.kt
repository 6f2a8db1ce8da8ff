/*
 * Shows a two-column grid of other apps, fetched as a JSON array from the URL stored in Prefs or
 * the built-in default. onCreate wires the back button, logs an open event and installs an empty
 * adapter, then starts the request. The response callback rebuilds ourApps, drops the entry whose
 * AndroidLink equals this app's package name, sorts newest first by the parsed CreatedDate and
 * installs a fresh Adapter. The inner Adapter reads ourApps directly, so the list must be replaced
 * before the new adapter is set. Tapping an image opens that app's store page through openApp.
 */
package com.ab.autoresizer.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ab.autoresizer.R
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.glideLarge
import com.ab.autoresizer.utils.sendEvent
import com.ab.autoresizer.utils.showToast
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_our_apps.*
import kotlinx.android.synthetic.main.recycler_our_app.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

class OurAppsActivity : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    /**
     * Shared between the network callback, which replaces it, and the Adapter, which indexes it by
     * position; it starts empty so the first adapter shows nothing while the request runs.
     */
    var ourApps: ArrayList<ApplicationObject> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_our_apps)
        backButton.setOnClickListener {
            onBackPressed()
        }

        sendEvent(this, "open_ourApps")
        recycler.layoutManager = GridLayoutManager(this, 2)
        // An empty adapter is attached up front so the grid already has an adapter before the
        // response arrives.
        recycler.adapter = Adapter()
        AndroidNetworking.get(Prefs.getString("OurAppsUrl", "http://203.0.113.10:555/GetOurApps"))
            .build()
            .getAsJSONArray(object : JSONArrayRequestListener {
                override fun onResponse(response: JSONArray?) {
                    loading.visibility = View.GONE
                    if (response != null) {
                        // A new list is built rather than the old one cleared, so each response
                        // replaces the entries instead of appending to them.
                        ourApps = arrayListOf()
                        for (i in 0 until response.length()) {
                            // Each element is turned back into a JSON string and mapped by Gson
                            // onto ApplicationObject, matching JSON keys to the property names as
                            // written.
                            val applicationObject =
                                Gson().fromJson(response.get(i).toString(), ApplicationObject::class.java)

                            // Leaves out the listing for this app itself by comparing the entry's
                            // AndroidLink with the running package name.
                            if (packageName != applicationObject.AndroidLink) {
                                ourApps.add(applicationObject)
                            }
                        }

                        ourApps.run {
                            // With zero or one entry the sort is skipped, so Date is never parsed
                            // in that case; otherwise every comparison reparses CreatedDate.
                            if (size > 1) {
                                sortByDescending { it.Date }
                            }
                        }

                        // Attaching a new Adapter instead of notifying the old one makes the grid
                        // redraw from the rebuilt list.
                        recycler.adapter = Adapter()
                    } else {
                        showToast("No App Found")
                    }
                }

                override fun onError(error: ANError) {
                    loading.visibility = View.GONE
                    showToast(error.errorDetail.toString())
                }

            })
    }

    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = View.inflate(parent.context, R.layout.recycler_our_app, null).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView
            val app = ourApps[position]
            view.imageView.glideLarge(app.OurAppsImage, true)
            view.imageView.setOnClickListener {
                openApp(app.AndroidLink)
            }
        }

        override fun getItemCount(): Int {
            return ourApps.size
        }

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    data class ApplicationObject(
        val AndroidLink: String,
        val AppsOrder: Int,
        val CreatedDate: String,
        val Description: String,
        val IosLink: String,
        val OurAppsID: Int,
        val OurAppsImage: String,
        val Tiltle: String
    ) {
        /**
         * Computed getter, so each access builds a new formatter and parses CreatedDate again; the
         * pattern reads the day field before the month field.
         */
        val Date: Date get() = SimpleDateFormat("yyyy-dd-MM'T'HH:mm:ss.sss", Locale.ENGLISH).parse(CreatedDate)!!
    }

    /**
     * Opens the package's page through a market: link, falling back to the http store page when no
     * app handles that scheme.
     */
    private fun openApp(packageName: String) {
        val uri: Uri = Uri.parse("market://details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            startActivity(intent)

        } catch (e: ActivityNotFoundException) {
            // Reached only on ActivityNotFoundException, so the fallback intent is launched
            // without the flags set above.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }
}
