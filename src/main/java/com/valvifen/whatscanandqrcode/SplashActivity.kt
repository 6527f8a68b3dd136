/*
 * Plays the logo zoom animation while a full-screen interstitial ad loads, shows the ad as soon as
 * it arrives, and moves on to MainActivity once the ad is dismissed or fails. The main screen is
 * reached only through those two callbacks. Each one also finishes the splash, so back never
 * returns here.
 */
package com.valvifen.whatscanandqrcode

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class SplashActivity : AppCompatActivity() {
    private var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val myAnim = AnimationUtils.loadAnimation(applicationContext, R.anim.zoom_in)

        val lytLogo = findViewById<ConstraintLayout>(R.id.lytLogo)
        lytLogo.startAnimation(myAnim)


        interstitialAd = InterstitialAd(this, getString(R.string.full_screen_id))
        // The listener is set before loadAd, so the load and error callbacks cannot fire before it
        // is in place.
        interstitialAd?.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {}
            override fun onInterstitialDismissed(ad: Ad) {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }

            override fun onError(ad: Ad, adError: AdError) {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }

            override fun onAdLoaded(ad: Ad) {
                interstitialAd?.show()
            }

            override fun onAdClicked(ad: Ad) {}
            override fun onLoggingImpression(ad: Ad) {}
        })
        interstitialAd?.loadAd()

    }

    override fun onDestroy() {
        // Releases the interstitial whether it was shown, failed or is still loading.
        interstitialAd?.destroy()
        super.onDestroy()

    }
}
