/*
 * Consumes the owned lifetime in-app purchase so it can be bought again. It refreshes purchases
 * first and returns silently if no PURCHASED lifetime entry exists. Otherwise it consumes the
 * first entry's token, and on OK refreshes again so the Prefs cache drops it, which can also
 * trigger the no-purchase reset.
 */
package com.ab.autoresizer.purchase

import android.app.Activity
import com.ab.autoresizer.purchase.AppPurchase.life_time_purchase
import com.ab.autoresizer.utils.showToast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.consumePurchase
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.consumeLifeTimePurchase(activity: Activity) {
    showToast(activity, "Consume Started")
    val (subscriptions, purchases) = AppPurchase.getAvailableSubsAndPurchases()
    val purchaseSkuList = purchases.map { it.sku }
    if (!purchaseSkuList.contains(life_time_purchase)) return
    val filterSubscription = purchases.filter { it.sku == life_time_purchase }
    if (filterSubscription.isEmpty()) return
    val consumeParam = ConsumeParams.newBuilder()
        .setPurchaseToken(filterSubscription[0].purchaseToken)
        .build()

    // Toasts report the start and the outcome.
    val consume = AppPurchase.billingClient.consumePurchase(consumeParam)
    if (consume.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        AppPurchase.getAvailableSubsAndPurchases()
        showToast(activity, "Consumed")
    } else {
        showToast( activity, "Not Consumed")
    }
    return
}
