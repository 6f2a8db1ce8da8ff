// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, 19.x API): a full-screen ad that never
// loads. Every load fails with no fill, reported later on the main thread to the listener set by then.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    val isLoaded: Boolean
        get() = false

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) }
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    fun show() {
    }
}
