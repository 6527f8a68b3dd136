/*
 * Callbacks a view implements to join a Wi-Fi network, share or show text, and toggle its connect
 * button.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.details.fragments.wifi

import android.net.wifi.WifiConfiguration

interface WifiView {
    fun connectWifi(conf: WifiConfiguration)
    fun shareContent(content: String)
    fun setData(text: String)
    fun setConnectBtnVisible(visible: Boolean)
}
