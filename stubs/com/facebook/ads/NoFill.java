// Stand-in for the Audience Network ads SDK (com.facebook.ads), an ad service that is not had here. Java, as
// the app overrides its listener methods with both nullable and non-null Ad parameters.
// Reports a failed load to a listener later, on the main thread, as every load here fails.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    private NoFill() {
    }

    static void report(final Ad ad, final AdListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(ad, AdError.NO_FILL));
    }
}
