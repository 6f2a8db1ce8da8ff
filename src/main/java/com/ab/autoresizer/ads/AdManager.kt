/*
 * Wraps the Google Mobile Ads SDK behind one shared companion that holds the application context
 * and a preloaded interstitial. initialize must run first: it stores the context, starts the SDK
 * and loads the interstitial, and every method except getFolderBannerAd reads that stored context.
 * Banners come back hidden and show themselves once an ad arrives. Rewarded ads are loaded on
 * demand, and the outcome goes to a callback with a success flag.
 */
package com.ab.autoresizer.ads

import android.content.Context
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdManager {
    companion object {
        /*
      Ad Unit Ids
        * */

        private const val interstitialInitialAd = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID"
        private const val bannerAd = "YOUR_ADMOB_BANNER_AD_UNIT_ID"
        private const val videoId = "YOUR_ADMOB_REWARDED_AD_UNIT_ID"

        /**
         * Reading this before initialize has run throws UninitializedPropertyAccessException.
         */
        private lateinit var context: Context
        /**
         * Each loadInterstitialAd call replaces this, so getIAAd returns the latest instance
         * whether or not it has finished loading.
         */
        private lateinit var interstitialAd: InterstitialAd

        fun initialize(context: Context) {
            Companion.context = context
            MobileAds.initialize(this.context)
            // Preloaded here so getIAAd has an instance as soon as initialize returns.
            loadInterstitialAd()
        }

        /**
         * Returns a new banner on every call, full width and 60 dp high, so each screen owns its
         * own view.
         */
        fun getBannerAd(): AdView {
            val adView = AdView(context)
            adView.adSize = AdSize(
                AdSize.FULL_WIDTH, 60
            )
            adView.adUnitId = bannerAd
            // Stays hidden until onAdLoaded, so a failed request takes up no layout space.
            adView.visibility = View.GONE
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adView.visibility = View.VISIBLE
                }

                // A failure only logs the error code, and the view stays GONE.
                override fun onAdFailedToLoad(p0: Int) {
                    Log.e("TAG", p0.toString())
                    super.onAdFailedToLoad(p0)
                }
            }
            return adView
        }

        /**
         * Same as getBannerAd, but it uses the caller's context instead of the stored one.
         */
        fun getFolderBannerAd(context: Context): AdView {
            val adView = AdView(context)
            adView.adSize = AdSize(
                AdSize.FULL_WIDTH, 60
            )
            adView.adUnitId = bannerAd
            adView.visibility = View.GONE
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adView.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(p0: Int) {
                    Log.e("TAG", p0.toString())
                    super.onAdFailedToLoad(p0)
                }
            }
            return adView

        }

        /**
         * Throws if no interstitial has been loaded yet.
         */
        fun getIAAd(): InterstitialAd {
            return interstitialAd
        }

        /**
         * Builds a new instance each time, so calling this after one is shown readies the next.
         */
        fun loadInterstitialAd() {
            interstitialAd = InterstitialAd(context)
            interstitialAd.adUnitId = interstitialInitialAd

            interstitialAd.loadAd(AdRequest.Builder().build())
        }

        /**
         * Creates a new rewarded ad each time and passes the same object to onLoad on both
         * outcomes, so the caller must check the flag before showing it.
         */
        fun loadVideoAd(onLoad: (RewardedAd, Boolean) -> Unit) {
            val rewardedAd = RewardedAd(context, videoId)

            rewardedAd.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    onLoad.invoke(rewardedAd, true)
                }

                override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                    onLoad.invoke(rewardedAd, false)
                }
            })
        }
    }
}
