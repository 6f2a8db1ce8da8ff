// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded, 19.x API): a rewarded ad that
// never loads. Every load fails with no fill, reported later on the main thread.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class RewardedAd(context: Context, val adUnitId: String) {

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        Handler(Looper.getMainLooper()).post {
            callback.onRewardedAdFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad to serve"))
        }
    }

    /** Nothing is ever loaded, so there is nothing to show and no reward. */
    fun show(activity: Activity, callback: RewardedAdCallback) {
    }
}
