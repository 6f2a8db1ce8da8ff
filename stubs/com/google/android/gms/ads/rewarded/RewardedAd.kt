// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded, 19.x API): a rewarded ad. Every
// load fails with no fill, reported later on the main thread; with MobileAds.fill it loads a placeholder that
// grants its reward and closes as soon as it is shown.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class RewardedAd(context: Context, val adUnitId: String) {

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        Handler(Looper.getMainLooper()).post {
            if (MobileAds.fill) callback.onRewardedAdLoaded()
            else callback.onRewardedAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad to serve"))
        }
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        Handler(Looper.getMainLooper()).post {
            callback.onUserEarnedReward(object : RewardItem {})
            callback.onRewardedAdClosed()
        }
    }
}
