// Stand-in for the Audience Network ads SDK (com.facebook.ads), an ad service that is not had here. Java, as
// the app overrides its listener methods with both nullable and non-null Ad parameters.
// A rewarded video that never loads; every load fails with no fill.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    public RewardedVideoAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        NoFill.report(this, config.listener);
    }

    public static final class LoadConfigBuilder {
        private RewardedVideoAdListener listener;

        public LoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }

    public static final class LoadConfig {
        final RewardedVideoAdListener listener;

        LoadConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }
}
