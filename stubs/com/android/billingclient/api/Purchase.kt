// Stand-in for Google Play Billing (com.android.billingclient.api): a purchase, read from its JSON as the
// store gives it. Only the JSON text and signature are fields, so Gson stores and restores it whole.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: MutableList<Purchase>?)

    val sku: String
        get() = JSONObject(originalJson).getString("productId")

    val purchaseToken: String
        get() = JSONObject(originalJson).getString("purchaseToken")

    val purchaseState: Int
        get() = JSONObject(originalJson).getInt("purchaseState")

    val isAcknowledged: Boolean
        get() = JSONObject(originalJson).optBoolean("acknowledged")
}
