// Stand-in for Google Play Billing's Kotlin extensions (com.android.billingclient.api, billing-ktx 3):
// the suspend calls the app makes. Offers come back for every sku asked, at one plain price unless a test sets
// BillingClient.prices.
package com.android.billingclient.api

import org.json.JSONObject
import java.util.Locale

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

/**
 * Play Billing returns details only for products set up for the app and prices them in the user's
 * currency; here every sku asked gets an offer, priced in dollars.
 */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    val details = params.skusList.map { sku ->
        val micros = BillingClient.prices[sku] ?: 1_000_000L
        SkuDetails(
            JSONObject()
                .put("productId", sku)
                .put("type", params.skuType)
                .put("price", "$" + "%.2f".format(Locale.US, micros / 1e6))
                .put("price_amount_micros", micros)
                .toString()
        )
    }
    return SkuDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK), details)
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    for (owned in BillingClient.ownedPurchases.values) {
        val index = owned.indexOfFirst { it.purchaseToken == params.purchaseToken }
        if (index >= 0) {
            val json = JSONObject(owned[index].originalJson).put("acknowledged", true).toString()
            owned[index] = Purchase(json, owned[index].signature)
            return BillingResult(BillingClient.BillingResponseCode.OK)
        }
    }
    return BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    val consumed = BillingClient.ownedPurchases.values.any { owned ->
        owned.removeAll { it.purchaseToken == params.purchaseToken }
    }
    val code = if (consumed) BillingClient.BillingResponseCode.OK else BillingClient.BillingResponseCode.ITEM_NOT_OWNED
    return ConsumeResult(BillingResult(code), params.purchaseToken)
}
