// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, 19.x API): a banner view that shows
// nothing. Every load fails with no fill (loads, with MobileAds.fill), reported later on the main thread to the
// listener set by then.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (MobileAds.fill) adListener?.onAdLoaded() else adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
        }
    }
}
