// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded, 19.x API): events of a shown rewarded ad.
package com.google.android.gms.ads.rewarded

abstract class RewardedAdCallback {
    open fun onRewardedAdClosed() {
    }

    abstract fun onUserEarnedReward(reward: RewardItem)
}
