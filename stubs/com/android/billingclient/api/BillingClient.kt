// Stand-in for Google Play Billing (com.android.billingclient.api, billing 3 API), which no registry serves:
// connects at once and answers unpaid. Nothing is owned and every purchase flow ends USER_CANCELED, unless a
// test sets the hooks in the companion (ownedPurchases, approvePurchases, prices); main code never sets them.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(checkNotNull(listener) { "setListener was not called" })
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), ownedPurchases[skuType].orEmpty().toMutableList())

    /** Answers on the main thread through the PurchasesUpdatedListener, as the store's screen would. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        val type = params.skuDetails.type
        val answer: () -> Unit = if (approvePurchases) {
            {
                val purchase = Purchase(
                    JSONObject()
                        .put("productId", sku)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("acknowledged", false)
                        .toString(),
                    ""
                )
                val owned = ownedPurchases.getOrPut(type) { mutableListOf() }
                owned.removeAll { it.sku == params.oldSku }
                owned.add(purchase)
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        } else {
            { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        }
        Handler(Looper.getMainLooper()).post(answer)
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        /** Test hook: what the store reports as owned, by sku type. Empty, so the app is unpaid. */
        @JvmStatic
        val ownedPurchases = mutableMapOf<String, MutableList<Purchase>>()

        /** Test hook: when true, a purchase flow buys the sku instead of ending USER_CANCELED. */
        @JvmStatic
        var approvePurchases = false

        /** Test hook: an offer's price in micros by sku; unset ones cost 1.00. */
        @JvmStatic
        val prices = mutableMapOf<String, Long>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")
