// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, 19.x API), an ad service that is not
// had here: there is nothing to initialise.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
