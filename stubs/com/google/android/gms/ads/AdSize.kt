// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, 19.x API): a banner size.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        const val FULL_WIDTH = -1
    }
}
