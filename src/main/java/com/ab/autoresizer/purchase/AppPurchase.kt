/*
 * Wraps the Play billing client in a single shared object: init builds the client with
 * purchasesUpdateListener and starts the connection, and billingClientListener sets the connected
 * flag and refreshes on success. getAvailableSubsAndPurchases queries two subscription products,
 * one in-app product and the owned purchases, then caches the PURCHASED ones as JSON in Prefs,
 * which the purchases getter reads back. When nothing is owned, that refresh also signs out of the
 * cloud services and resets sync settings in SettingsActivity. subscribe runs a fresh refresh and
 * checks ownership before launching a purchase flow. init must run before any other member, since
 * billingClient is lateinit.
 */
package com.ab.autoresizer.purchase

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.ab.autoresizer.activities.SettingsActivity
import com.ab.autoresizer.background.RecurringWorkForeground
import com.ab.autoresizer.dropbox.DropBoxAPI
import com.ab.autoresizer.google.GoogleSignInHelper
import com.ab.autoresizer.utils.Prefs
import com.ab.autoresizer.utils.showToast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import signin.MicrosoftSignIn

@SuppressLint("StaticFieldLeak")
object AppPurchase {
    /**
     * Product ids sent to Play: the first two are queried as SUBS and the third as INAPP in
     * getAvailableSubsAndPurchases.
     */
    const val one_year_subscription = "1_year_subscription"
    const val three_month_subscription = "3_month_subscription"
    const val life_time_purchase = "life_time_purchase"

    /**
     * Assigned only by init; reading it earlier throws. It is internal so consumeLifeTimePurchase
     * can use it.
     */
    internal lateinit var billingClient: BillingClient
    private lateinit var context: Context
    /**
     * Mirrors the latest setup or disconnect callback; subscribe refuses to start a flow while it
     * is false.
     */
    private var connected = false

    /**
     * Optional hooks an activity can set to receive the same events after this object has handled
     * them.
     */
    var activityBillingClientListener: BillingClientStateListener? = null
    var activityPurchaseListener: PurchasesUpdatedListener? = null


    private val purchasesUpdateListener: PurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null && purchases.isNotEmpty()) {
                GlobalScope.launch(Dispatchers.Main) {
                    val purchase = purchases[0]
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()

                        val acknowledgement =
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams)
                        println("Purchase : " + acknowledgement.debugMessage)
                        getAvailableSubsAndPurchases()
                    } else {
                        getAvailableSubsAndPurchases()
                    }
                    // Both branches above finish their refresh before this call, so the activity
                    // listener sees an updated Prefs cache.
                    activityPurchaseListener?.onPurchasesUpdated(billingResult, purchases)
                }
            } else {
                // Errors, cancellations and null or empty lists are forwarded without a refresh.
                activityPurchaseListener?.onPurchasesUpdated(billingResult, purchases)
            }
        }

    private val billingClientListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // A response code of 0 is BillingResponseCode.OK.
            if (billingResult.responseCode == 0) {
                connected = true
                GlobalScope.launch { getAvailableSubsAndPurchases() }
            } else {
                connected = false
                println("Can't connect to Google Billing Client")
            }
            activityBillingClientListener?.onBillingSetupFinished(billingResult)
        }

        override fun onBillingServiceDisconnected() {
            println("Disconnected From Google Billing Client")
            connected = false
            activityBillingClientListener?.onBillingServiceDisconnected()
        }
    }

    /**
     * subscribe calls this again to reconnect, which replaces both the stored context and the
     * client.
     */
    fun init(context: Context) {
        AppPurchase.context = context
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdateListener)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(billingClientListener)

    }

    /**
     * Queries run in order on IO: subscription details, in-app details, owned subscriptions, owned
     * in-app purchases. A null list is skipped, so a failed query only contributes nothing. The
     * result is (product details, owned purchases); only PURCHASED entries are kept, so a pending
     * purchase counts as not owned.
     */
    suspend fun getAvailableSubsAndPurchases(): Pair<ArrayList<SkuDetails>, ArrayList<Purchase>> {
        return withContext(Dispatchers.IO) {
            val availableSub = arrayListOf<SkuDetails>()
            val purchases = arrayListOf<Purchase>()

            val skuList = ArrayList<String>()
            skuList.add(three_month_subscription)
            skuList.add(one_year_subscription)
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

            //inapp purchase

            val skuList2 = ArrayList<String>()
            skuList2.add(life_time_purchase)
            val params2 = SkuDetailsParams.newBuilder()
            params2.setSkusList(skuList2).setType(BillingClient.SkuType.INAPP)


            val skuDetailsResult = billingClient.querySkuDetails(params.build())


            skuDetailsResult.skuDetailsList?.let { availableSub.addAll(it) }

            val skuDetailsResult2 = billingClient.querySkuDetails(params2.build())
            skuDetailsResult2.skuDetailsList?.let { availableSub.addAll(it) }


            val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            purchasesResult.purchasesList?.let { list ->
                purchases.addAll(list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
            }


            val purchasesResult2 = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            purchasesResult2.purchasesList?.let { list ->
                purchases.addAll(list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
            }

            // The cache is overwritten on every call, including with an empty JSON array when
            // nothing is owned.
            Prefs.putString("purchases", Gson().toJson(purchases))

            // With no owned purchase, for example after a subscription lapses, the Google,
            // Microsoft and Dropbox sessions are ended and the NAS, sync and save-location
            // settings return to defaults.
            if (purchases.isEmpty()) {
                GoogleSignInHelper.signOut(context)
                SettingsActivity.googleConnected = false
                SettingsActivity.oneDriveConnected = false
                MicrosoftSignIn.signOut(context)
                DropBoxAPI.logout()
                SettingsActivity.nas = null
                // Recurring work is removed only when backupStrategy is 7; any other value is left
                // unchanged.
                if (SettingsActivity.backupStrategy == 7) {
                    SettingsActivity.backupStrategy = 0
                    RecurringWorkForeground.removeWork(context)
                }
                SettingsActivity.autoSync = false
                SettingsActivity.syncStrategy = 0
                SettingsActivity.saveLocation = 0
                SettingsActivity.saveLocationPath = ""

            }
            return@withContext Pair(availableSub, purchases)
        }
    }


    /**
     * Reads the cache from the last getAvailableSubsAndPurchases call rather than querying Play.
     * It returns an empty list when nothing has been cached yet.
     */
    val purchases: ArrayList<Purchase> get() {
        val json = Prefs.getString("purchases", null)
        if (json != null) {
            val purchases =
                Gson().fromJson<ArrayList<Purchase>>(
                    json,
                    object : TypeToken<ArrayList<Purchase?>?>() {}.type
                )
            return purchases
        }
        return arrayListOf()

    }

    fun subscribe(activity: Activity, sku: String) {
        // When disconnected, the user is told to retry and a reconnect is started; nothing is
        // purchased on this call.
        if (!connected) {
            activity.showToast("Connection disconnected, Try again later")
            init(activity)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val lifeTime = sku == life_time_purchase
            // Fresh data is queried here rather than read from the cache, so the ownership checks
            // below use Play's current state.
            val (subscriptions, purchases) = getAvailableSubsAndPurchases()
            val purchaseSkuList = purchases.map { it.sku }
            if (purchaseSkuList.contains(sku)) {
                showToast(activity, "You Have Already Subscribed To This Plan")
                return@launch
            }

            // An owned lifetime purchase blocks every further purchase, including subscriptions.
            if (purchaseSkuList.contains(life_time_purchase)) {
                showToast(activity, "You Have Already Subscribed To Life Time Offer")
                return@launch
            }

            // The lifetime product is bought as a plain flow with no old product, even when a
            // subscription is owned.
            if (lifeTime) {
                val filterSubscription = subscriptions.filter { it.sku == life_time_purchase }
                if (filterSubscription.isEmpty()) {
                    showToast(activity, "Subscription Not Found")
                    return@launch
                } else {
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(filterSubscription[0])
                        .build()
                    billingClient.launchBillingFlow(activity, billingFlowParams)
                    return@launch
                }
            }
            // The first owned purchase is treated as the one being replaced. For example, owning
            // 3_month_subscription and choosing 1_year_subscription sets 3_month_subscription as
            // the old product, with immediate time proration.
            val oldSub = if (purchases.size > 0) purchases[0] else null
            val filterSubscription = subscriptions.filter { it.sku == sku }
            if (filterSubscription.isEmpty()) {
                showToast(activity, "Subscription Not Found")
                return@launch
            } else {
                val billingFlowParams: BillingFlowParams.Builder
                if (oldSub == null) {
                    billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(filterSubscription[0])
                } else {
                    billingFlowParams = BillingFlowParams.newBuilder()
                        .setOldSku(oldSub.sku, oldSub.purchaseToken)
                        .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                        .setSkuDetails(filterSubscription[0])
                }

                billingClient.launchBillingFlow(activity, billingFlowParams.build())
                return@launch
            }


        }

    }

    /**
     * Runs consumeLifeTimePurchase on IO and does not wait for it.
     */
    @SuppressLint("CheckResult")
    fun consumeLifeTime(activity: Activity) {
        GlobalScope.launch(Dispatchers.IO) { consumeLifeTimePurchase(activity) }
    }


}
