// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, 19.x API): an ad request.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    internal companion object {
        /** What every load reports: no ad to serve. */
        const val ERROR_CODE_NO_FILL = 3
    }
}
