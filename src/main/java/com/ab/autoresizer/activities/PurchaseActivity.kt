/*
 * Lists the purchasable products as rows, highlights the ones already owned, and starts a purchase
 * when a row's button is tapped. From onStart to onStop it places its purchase and billing-state
 * listeners in AppPurchase's shared fields, so purchase results reach it only while started.
 * initUI loads products and purchases on a background coroutine, sorts them by price, builds each
 * row, and switches to the main thread to toggle the empty message, clear old rows and append new
 * ones. A successful purchase update runs initUI again, and every other outcome only shows a
 * toast.
 */
package com.ab.autoresizer.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ab.autoresizer.R
import com.ab.autoresizer.locale.AppLocale
import com.ab.autoresizer.purchase.AppPurchase
import com.ab.autoresizer.utils.showToast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PurchaseActivity : AppCompatActivity() {

    /**
     * Resources read through this activity, such as the getString labels below, come from the
     * context that AppLocale.setLocale returns.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        // Close goes through onBackPressed, so the loading-overlay check there also blocks this
        // button.
        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            onBackPressed()
        }
    }


    override fun onStart() {
        super.onStart()
        // Set here and cleared in onStop, so AppPurchase holds neither listener while the activity
        // is stopped.
        AppPurchase.activityPurchaseListener = purchaseListener
        AppPurchase.activityBillingClientListener = billingListener
        // Runs on every start, so coming back to this screen reads products and purchases again.
        initUI()
    }

    override fun onStop() {
        super.onStop()
        AppPurchase.activityPurchaseListener = null
        AppPurchase.activityBillingClientListener = null
    }


    private fun initUI() {
        GlobalScope.launch {
            // The pair's first holds product details and second holds purchases; rows are inflated
            // and filled on this background coroutine, and only the calls on the activity's own
            // layout switch to Dispatchers.Main.
            val details = AppPurchase.getAvailableSubsAndPurchases()

            val skuList = details.first
            if (skuList.size > 1) {
                // Sorts in place, cheapest first: prices of 12,000,000 and 3,000,000 micros end up
                // as 3,000,000 then 12,000,000.
                skuList.sortBy { it.priceAmountMicros }
            }

            val purchaseList = details.second
            withContext(Dispatchers.Main) {
                // The empty message shows only when no product details came back.
                if (skuList.isEmpty()) {
                    findViewById<TextView>(R.id.message).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.message).visibility = View.GONE
                }
            }

            withContext(Dispatchers.Main) {
                // Clears rows from an earlier run, since initUI runs on each start and after each
                // successful purchase and would otherwise add duplicates.
                findViewById<LinearLayout>(R.id.purchaseItemsLayout).removeAllViews()
            }

            for (i in skuList) {
                val skuLayout = View.inflate(
                    this@PurchaseActivity,
                    R.layout.recycler_purchase_item,
                    null
                )

                skuLayout.findViewById<TextView>(R.id.skuId).text = i.sku
                // Only the three listed ids get a localized name; any other id gets an empty name
                // but still shows its id and price.
                skuLayout.findViewById<TextView>(R.id.skuName).text =
                    when (i.sku) {
                        "1_year_subscription" -> {
                            getString(R.string.twelve_months_subscription)
                        }
                        "3_month_subscription" -> {
                            getString(R.string.three_months_subscription)
                        }
                        "life_time_purchase" -> {
                            getString(R.string.lifetime_subscription)
                        }
                        else -> {
                            ""
                        }
                    }

                skuLayout.findViewById<TextView>(R.id.skuPrice).text = i.price

                // A product counts as owned when any purchase's sku equals its id; owned rows get
                // the primary color with white text and icon, and all others white with black.
                if (purchaseList.map { it.sku }.contains(i.sku)) {
                    skuLayout.findViewById<LinearLayout>(R.id.skuBackground)
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                this@PurchaseActivity,
                                R.color.colorPrimary
                            )
                        )
                    skuLayout.findViewById<ImageView>(R.id.diamondImage)
                        .setColorFilter(android.graphics.Color.WHITE)
                    skuLayout.findViewById<TextView>(R.id.skuPrice)
                        .setTextColor(android.graphics.Color.WHITE)
                    skuLayout.findViewById<TextView>(R.id.skuName)
                        .setTextColor(android.graphics.Color.WHITE)
                } else {
                    skuLayout.findViewById<LinearLayout>(R.id.skuBackground)
                        .setBackgroundColor(android.graphics.Color.WHITE)
                    skuLayout.findViewById<ImageView>(R.id.diamondImage)
                        .setColorFilter(android.graphics.Color.BLACK)
                    skuLayout.findViewById<TextView>(R.id.skuPrice)
                        .setTextColor(android.graphics.Color.BLACK)
                    skuLayout.findViewById<TextView>(R.id.skuName)
                        .setTextColor(android.graphics.Color.BLACK)
                }

                skuLayout.findViewById<View>(R.id.purchaseButton)
                    .setOnClickListener {
                        // The outcome of this purchase comes back through purchaseListener.
                        AppPurchase.subscribe(this@PurchaseActivity, i.sku)
                    }

                // Each row is added as soon as it is built, so rows appear one at a time.
                withContext(Dispatchers.Main) {
                    findViewById<LinearLayout>(R.id.purchaseItemsLayout).addView(skuLayout)
                }
            }
        }
    }

    private val billingListener = object : BillingClientStateListener {
        // Both the setup and the disconnect callbacks do nothing here.
        override fun onBillingSetupFinished(billingResult: BillingResult) = Unit
        override fun onBillingServiceDisconnected() = Unit
    }

    private val purchaseListener = object : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchases: MutableList<Purchase>?
        ) {
            // Success needs OK and a non-null list; initUI then redraws so the new purchase shows
            // highlighted, while OK with a null list falls through to the failure toast.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                initUI()
                showToast("Purchase Completed Successfully")
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                showToast("Purchase Cancelled")
            } else {
                showToast("Couldn't Subscribe")
            }
        }
    }

    override fun onBackPressed() {
        // Back is ignored while the loading overlay is shown
        if (findViewById<FrameLayout>(R.id.loading).visibility == View.GONE) {
            super.onBackPressed()
        }
    }
}
