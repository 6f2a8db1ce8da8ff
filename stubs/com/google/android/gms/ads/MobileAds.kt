// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, 19.x API), an ad service that is not
// had here: there is nothing to initialise. Loads serve no ad unless a test sets fill.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Test hook: when true, every load succeeds with a plain placeholder ad; main code never sets it. */
    @JvmStatic
    var fill = false

    @JvmStatic
    fun initialize(context: Context) {
    }
}
