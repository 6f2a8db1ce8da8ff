// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, 19.x API): banner and interstitial events.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {
    }

    open fun onAdFailedToLoad(p0: Int) {
    }

    open fun onAdClosed() {
    }
}
