// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded, 19.x API): load outcome of a rewarded ad.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {
    }

    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {
    }
}
