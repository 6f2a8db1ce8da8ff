// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, 19.x API): a full-screen ad. Every load
// fails with no fill, reported later on the main thread to the listener set by then; with MobileAds.fill it
// loads a placeholder that closes as soon as it is shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            isLoaded = MobileAds.fill
            if (isLoaded) adListener?.onAdLoaded() else adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        Handler(Looper.getMainLooper()).post { adListener?.onAdClosed() }
    }
}
