/*
 * Wraps Facebook Audience Network as a singleton that must be started with initAds, which stores
 * the context, starts the SDK, loads one shared banner and preloads an interstitial. The banner is
 * reused across screens: getBannerAd detaches it from its current parent before handing it out.
 * When the preloaded interstitial is dismissed, the event goes to dismissListener. Two on-demand
 * loaders build separate ads. In both, onLoad runs on success and on failure, and each has its own
 * rule for firing onCompleted.
 */
package com.ab.autoresizer.ads

import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

object FbAds {
    /**
     * Set by initAds and read by every loader, so initAds must run before any other call.
     */
    private lateinit var context: Context
    /**
     * One banner shared by all callers, loaded once in initAds and never reloaded by getBannerAd.
     */
    private lateinit var bannerAdForSlider: AdView
    /**
     * Replaced on every loadIAAd call.
     */
    private lateinit var interstitialAd: InterstitialAd

    // Facebook Ad Ids
    private const val bannerId = "YOUR_FB_BANNER_PLACEMENT_ID"
    private const val interstitialId = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID"
    private const val videoId = "YOUR_FB_REWARDED_VIDEO_PLACEMENT_ID"

    fun initAds(context: Context) {
        FbAds.context = context
        AudienceNetworkAds.initialize(FbAds.context)
        bannerAdForSlider = AdView(
            FbAds.context,
            bannerId,
            AdSize.BANNER_HEIGHT_50
        )
        bannerAdForSlider.loadAd(
            bannerAdForSlider.buildLoadAdConfig().withAdListener(object : AdListener {
                // Load errors are only printed. getBannerAd still returns the unfilled banner.
                override fun onError(p0: Ad, p1: AdError) {
                    println("Ad Error 'Banner' ${p1.errorMessage}")
                }

                override fun onAdLoaded(p0: Ad?) {
                    println("Ad Loaded 'Banner'")
                }

                override fun onAdClicked(p0: Ad?) {
                    println("Ad Clicked 'Banner'")
                }

                override fun onLoggingImpression(p0: Ad?) {
                    println("Ad Impression 'Banner'")
                }
            }).build()
        )

        // Preloads the interstitial so getInterstitialAd has an instance right after initAds.
        loadIAAd()
    }

    /**
     * A view can have only one parent. The current parent must be a LinearLayout or the cast
     * throws, and removeAllViews empties that whole layout, not just the banner.
     */
    fun getBannerAd(): AdView {

        if (bannerAdForSlider.parent != null) {
            (bannerAdForSlider.parent as LinearLayout).removeAllViews()
        }
        return bannerAdForSlider
    }

    /**
     * Each call creates and starts loading a new interstitial, and the previous reference is
     * dropped.
     */
    fun loadIAAd() {
        interstitialAd = InterstitialAd(context, interstitialId)
        interstitialAd.loadAd(
            interstitialAd.buildLoadAdConfig()
                .withAdListener(object : InterstitialAdListener {
                    // A failed load is only printed and is not retried here.
                    override fun onError(p0: Ad?, p1: AdError) {
                        println("Ad IA Failed : ${p1.errorMessage}")

                    }

                    override fun onAdLoaded(p0: Ad?) {
                    }

                    override fun onAdClicked(p0: Ad?) {
                    }

                    override fun onLoggingImpression(p0: Ad?) {
                    }

                    override fun onInterstitialDisplayed(p0: Ad?) {
                    }

                    // dismissListener is read when the dismissal happens, so a listener set after
                    // loading still gets the event. If it is null, the dismissal is ignored.
                    override fun onInterstitialDismissed(p0: Ad?) {
                        if (dismissListener != null) {
                            dismissListener!!.onDismiss()
                        }
                    }

                })
                .build()
        )
    }

    /**
     * Returns the current instance, loaded or not. Throws before initAds.
     */
    fun getInterstitialAd(): InterstitialAd {
        return interstitialAd
    }


    /**
     * Loads from the interstitial placement into a new object that is never cached. onLoad
     * receives the same object on success and on error, so the caller must work out which outcome
     * it got.
     */
    fun loadVideoAd(onLoad: (InterstitialAd) -> Unit, onCompleted: () -> Unit) {
        // This local shadows the field, so the preloaded interstitial returned by
        // getInterstitialAd is left alone.
        val interstitialAd = InterstitialAd(this.context, interstitialId)
        interstitialAd.loadAd(
            interstitialAd.buildLoadAdConfig()
                .withAdListener(object : InterstitialAdListener {
                    var isCompleted = false

                    override fun onError(ad: Ad, error: AdError) {
                        // Ad error callback
                        Log.e(
                            "VIDEO AD",
                            "Rewarded video ad failed to load: ${error.errorMessage}"
                        )
                        onLoad.invoke(interstitialAd)
                    }

                    override fun onAdLoaded(ad: Ad) {
                        Log.d(
                            "VIDEO AD",
                            "Rewarded video ad is loaded and ready to be displayed!"
                        )
                        onLoad.invoke(interstitialAd)

                    }

                    override fun onAdClicked(ad: Ad) {
                        // Ad clicked callback
                        Log.d("VIDEO AD", "Rewarded video ad clicked!")
                    }

                    override fun onLoggingImpression(ad: Ad) {
                        // Ad impression logged callback
                        Log.d("VIDEO AD", "Rewarded video ad impression logged!")
                    }

                    override fun onInterstitialDisplayed(p0: Ad?) {
                        isCompleted = true
                    }

                    // Fires on every dismissal, however long the ad was on screen.
                    override fun onInterstitialDismissed(p0: Ad?) {
                        onCompleted.invoke()
                    }

                })
                .build()
        )
    }

    /**
     * Loads from the rewarded placement into a new object. As in loadVideoAd, onLoad runs on both
     * load success and load failure.
     */
    fun loadRewardedVideoAd(onLoad: (RewardedVideoAd) -> Unit, onCompleted: () -> Unit) {
        val rewardedVideoAd = RewardedVideoAd(context, videoId)
        // Use the config builder to create your ad config and then call loadAd with it
        // Create a listener to receive callbacks for certain events
        rewardedVideoAd.loadAd(
            rewardedVideoAd.buildLoadAdConfig()
                .withAdListener(object : RewardedVideoAdListener {
                    // Kept per listener, so each load tracks its own playback.
                    var isCompleted = false

                    override fun onError(ad: Ad, error: AdError) {
                        // Ad error callback
                        Log.e(
                            "VIDEO AD",
                            "Rewarded video ad failed to load: ${error.errorMessage}"
                        )
                        onLoad.invoke(rewardedVideoAd)
                    }

                    override fun onAdLoaded(ad: Ad) {
                        Log.d(
                            "VIDEO AD",
                            "Rewarded video ad is loaded and ready to be displayed!"
                        )
                        onLoad.invoke(rewardedVideoAd)
                    }

                    override fun onAdClicked(ad: Ad) {
                        // Ad clicked callback
                        Log.d("VIDEO AD", "Rewarded video ad clicked!")
                    }

                    override fun onLoggingImpression(ad: Ad) {
                        // Ad impression logged callback
                        Log.d("VIDEO AD", "Rewarded video ad impression logged!")
                    }

                    override fun onRewardedVideoCompleted() {
                        // Rewarded Video View Complete - the video has been played to the end.
                        Log.d("VIDEO AD", "Rewarded video completed!")
                        // Stored because completion and closing arrive as separate callbacks, and
                        // the check happens on close.
                        isCompleted = true
                    }

                    override fun onRewardedVideoClosed() {
                        // The Rewarded Video ad was closed; only a completed video triggers the callback.
                        Log.d("VIDEO AD", "Rewarded video ad closed!")
                        if (isCompleted) {
                            onCompleted.invoke()
                        }
                    }
                })
                .build()
        )
    }


    /**
     * Holds at most one listener. Assigning a new one replaces the old, and null turns dismissal
     * forwarding off.
     */
    var dismissListener: IAListener? = null

    /**
     * Single-method callback for when the preloaded interstitial is dismissed.
     */
    interface IAListener {
        fun onDismiss()
    }
}
