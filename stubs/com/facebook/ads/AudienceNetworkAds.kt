// Stand-in for Facebook's Audience Network SDK (com.facebook.ads), which loads its code at run time
// and calls Facebook's servers; neither works here. It holds only the members the app calls, makes
// no network call and never loads an ad: every load answers "no fill".
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

object AudienceNetworkAds {
    @JvmStatic
    fun initialize(context: Context) {}
}

interface Ad {
    fun loadAd()
    fun destroy()
}

class AdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        const val NO_FILL_ERROR_CODE = 1001
        @JvmField
        val NO_FILL = AdError(NO_FILL_ERROR_CODE, "No fill")
    }
}

enum class AdSize { BANNER_HEIGHT_50 }

interface AdListener {
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
}

class AdView(context: Context, placementId: String, adSize: AdSize) : RelativeLayout(context), Ad {
    /**
     * This loadAd fetches nothing and tells no listener, whereas the SDK's AdView requests a
     * banner and reports to its listener whether one loaded.
     */
    override fun loadAd() {}
    override fun destroy() {}
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null

    fun setAdListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    // Nothing is ever served, so the listener hears "no fill" on the main looper, as after a real
    // request
    override fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onError(this, AdError.NO_FILL) }
    }

    // Shows nothing: no ad is ever loaded
    fun show(): Boolean = false

    override fun destroy() {
        listener = null
    }
}

abstract class NativeAdBase(context: Context, placementId: String) : Ad {
    /**
     * Always false here, unlike the SDK, where it becomes true once an ad has loaded.
     */
    val isAdLoaded: Boolean = false

    override fun loadAd() {}
    override fun destroy() {}
    fun getAdCallToAction(): String? = null
    fun hasCallToAction(): Boolean = false
    fun getAdvertiserName(): String? = null
    fun getAdSocialContext(): String? = null
    fun getSponsoredTranslation(): String? = null
    fun unregisterView() {}
}

class NativeBannerAd(context: Context, placementId: String) : NativeAdBase(context, placementId) {
    fun registerViewForInteraction(view: View, iconView: MediaView, clickableViews: List<View>) {}
}

class AdOptionsView(context: Context, ad: NativeAdBase?, layout: NativeAdLayout?) : FrameLayout(context)

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class NativeAdLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
