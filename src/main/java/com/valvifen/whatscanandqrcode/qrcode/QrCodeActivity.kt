/*
 * Hosts the QR screens. It inflates the layout, adds a banner ad view into its container and loads
 * it, then ties the bottom navigation bar and the action bar to one navigation controller. The ad
 * view is kept in a field so that onDestroy can release it. The Up/Home action closes the whole
 * activity.
 */
package com.valvifen.whatscanandqrcode.qrcode

import android.os.Bundle
import android.view.MenuItem
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valvifen.whatscanandqrcode.R

class QrCodeActivity : AppCompatActivity() {
    private var bannerAdView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code)
        //=============facebook banner ad===============
        bannerAdView = AdView(this, getString(R.string.banner_id), AdSize.BANNER_HEIGHT_50)
        bannerAdView?.also {
            // The container lookup is null-safe, so if the layout has no such container the ad is
            // not attached to any view, but loadAd still runs.
            findViewById<RelativeLayout>(R.id.bannerAdContainer)?.addView(it)
            it.loadAd()
        }
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(setOf(
            R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications,
            R.id.navigation_gallery))
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }

    override fun onDestroy() {
        // The ad is destroyed before the superclass teardown, while the activity is still valid.
        bannerAdView?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        if (item.itemId == android.R.id.home)
            // After finish the call still falls through to the superclass, so the result for the
            // Home item is whatever the superclass returns.
            finish()
        return super.onOptionsItemSelected(item)
    }
}
