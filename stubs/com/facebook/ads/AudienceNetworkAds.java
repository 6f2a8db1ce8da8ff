// Stand-in for the Audience Network ads SDK (com.facebook.ads), an ad service that is not had here. Java, as
// the app overrides its listener methods with both nullable and non-null Ad parameters.
// There is nothing to initialise.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
