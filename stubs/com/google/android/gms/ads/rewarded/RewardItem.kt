// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded, 19.x API): a reward.
package com.google.android.gms.ads.rewarded

interface RewardItem
