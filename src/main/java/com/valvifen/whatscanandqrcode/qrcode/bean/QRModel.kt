/*
 * Holds one saved scan with mutable fields and empty or zero defaults. It is Serializable, so it
 * can be stored in Bundle and Intent extras.
 */
package com.valvifen.whatscanandqrcode.qrcode.bean

import java.io.Serializable

data class QRModel(
    var qr_content: String = "",
    var qr_barcode: String = "",
    var qr_format: String = "",
    var qr_date: Long = 0L,
    var isSelected: Boolean = false
) : Serializable
