/*
 * Shows a Wi-Fi code's network details and acts on them. onViewCreated reads the Barcode from the
 * BARCODE_KEY argument and formats its ssid, password and encryption type into text through
 * setData. It shows btnConnect only when there is an ssid. Connecting builds a WifiConfiguration
 * whose key fields depend on the encryption type and hands it to WifiManager. Sharing sends the
 * code's rawValue as plain text. The setters use requireView, so they work only while the fragment
 * has a view.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.details.fragments.wifi

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.button.MaterialButton
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.qrcode.ui.home.HomeFragment.Companion.BARCODE_KEY
import com.valvifen.whatscanandqrcode.qrcode.utils.setVisible

/**
 * Shows a Wi-Fi code's network and offers to join it or share the code.
 */
class WifiFragment : Fragment(), WifiView {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a barcode, or without Wi-Fi data, the method returns early: the text stays as
        // inflated and neither button gets a listener.
        val barcode = arguments?.getParcelable<Barcode>(BARCODE_KEY) ?: return
        val wifi = barcode.wifi ?: return
        // The label is used only for display. Any type other than WPA or WEP, such as an open
        // network, reads "Open".
        val security = when (wifi.encryptionType) {
            Barcode.WiFi.WPA -> "WPA"
            Barcode.WiFi.WEP -> "WEP"
            else -> "Open"
        }
        // For example, ssid Home, password secret and type WPA give "Network: Home", "Password:
        // secret" and "Security: WPA" on three lines.
        setData("Network: ${wifi.ssid.orEmpty()}\nPassword: ${wifi.password.orEmpty()}\nSecurity: $security")
        // Both a null and an empty ssid hide the button, since there is no network to add.
        setConnectBtnVisible(!wifi.ssid.isNullOrEmpty())
        view.findViewById<MaterialButton>(R.id.btnConnect).setOnClickListener {
            // The system expects SSID and keys in quotes
            val conf = WifiConfiguration()
            // For example, ssid Home becomes "\"Home\"", that is, Home wrapped in double quotes.
            conf.SSID = "\"${wifi.ssid}\""
            when (wifi.encryptionType) {
                Barcode.WiFi.WPA -> conf.preSharedKey = "\"${wifi.password}\""
                Barcode.WiFi.WEP -> {
                    // Slot 0 holds the key, and wepTxKeyIndex 0 points transmission at that same
                    // slot.
                    conf.wepKeys[0] = "\"${wifi.password}\""
                    conf.wepTxKeyIndex = 0
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                }
                else -> conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
            connectWifi(conf)
        }
        // rawValue is the whole string the code encodes, not the formatted text shown above.
        view.findViewById<MaterialButton>(R.id.btnShare).setOnClickListener { shareContent(barcode.rawValue) }
    }

    override fun connectWifi(conf: WifiConfiguration) {
        val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // addNetwork returns the id of the stored network. enableNetwork with true then asks the
        // system to connect to it, ahead of other networks.
        val networkId = wifiManager.addNetwork(conf)
        wifiManager.enableNetwork(networkId, true)
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser that has no title.
     */
    override fun shareContent(content: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content)
        startActivity(Intent.createChooser(intent, null))
    }

    override fun setData(text: String) {
        requireView().findViewById<TextView>(R.id.txtContent).text = text
    }

    override fun setConnectBtnVisible(visible: Boolean) {
        requireView().findViewById<MaterialButton>(R.id.btnConnect).setVisible(visible)
    }
}
