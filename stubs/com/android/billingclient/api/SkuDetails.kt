// Stand-in for Google Play Billing (com.android.billingclient.api): an offer, read from its JSON.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {

    val sku: String
        get() = JSONObject(originalJson).getString("productId")

    val type: String
        get() = JSONObject(originalJson).getString("type")

    val price: String
        get() = JSONObject(originalJson).getString("price")

    val priceAmountMicros: Long
        get() = JSONObject(originalJson).getLong("price_amount_micros")
}
