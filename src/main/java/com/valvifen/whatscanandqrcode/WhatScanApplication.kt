/*
 * Initializes the ad SDK once per process, before any activity builds an ad.
 */
package com.valvifen.whatscanandqrcode

import android.app.Application
import com.facebook.ads.AudienceNetworkAds

class WhatScanApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        AudienceNetworkAds.initialize(this)
    }
}
