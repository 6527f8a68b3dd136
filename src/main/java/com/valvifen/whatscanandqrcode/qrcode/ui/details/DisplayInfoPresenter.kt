/*
 * Contract for binding a DisplayInfoView and choosing a fragment for a possibly null scanned
 * barcode.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.details

import com.google.android.gms.vision.barcode.Barcode

interface DisplayInfoPresenter {

    fun bind(displayInfoView: DisplayInfoView)

    fun unbind()

    fun detectFragment(barcode: Barcode?)
}
