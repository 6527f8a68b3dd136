/*
 * Picks the detail fragment for a code and passes it, with the code, to the bound view. bind must
 * come first, because with no view the choice is dropped.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.details

import com.google.android.gms.vision.barcode.Barcode
import com.valvifen.whatscanandqrcode.qrcode.ui.details.fragments.general.GeneralFragment
import com.valvifen.whatscanandqrcode.qrcode.ui.details.fragments.wifi.WifiFragment

class DisplayInfoPresenterImpl : DisplayInfoPresenter {
    private var displayInfoView: DisplayInfoView? = null

    override fun bind(displayInfoView: DisplayInfoView) {
        this.displayInfoView = displayInfoView
    }

    override fun unbind() {
        displayInfoView = null
    }

    /**
     * A Wi-Fi code gets its own screen; any other content, or none, is shown as text.
     */
    override fun detectFragment(barcode: Barcode?) {
        // The safe call makes a null barcode take the else branch, so null shows GeneralFragment
        // with empty text.
        val fragment = if (barcode?.wifi != null) WifiFragment() else GeneralFragment()
        displayInfoView?.launchFragment(fragment, barcode)
    }
}
