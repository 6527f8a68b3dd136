/*
 * Callback for showing a given fragment along with a possibly null scanned barcode.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.details

import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode

interface DisplayInfoView {

    fun launchFragment(fragment: Fragment, barcode: Barcode?)
}
