/*
 * Turns text into a square black-on-white QR bitmap with ZXing. The constructor keeps the data
 * only when type is TEXT_TYPE. encodeAsBitmap encodes it at dimension by dimension pixels, or
 * returns null when nothing was kept. Content too long for a QR code makes ZXing throw
 * WriterException.
 */
package com.valvifen.whatscanandqrcode.qrcode.utils.generator

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

/**
 * Encodes data of the given type as a square QR code of dimension pixels. Only TEXT_TYPE is
 * known: the text is encoded as it is.
 */
class QRGEncoder(data: String, bundle: Bundle?, type: String, private val dimension: Int) {
    /**
     * Any other type leaves contents null, so encodeAsBitmap returns null.
     */
    private val contents: String? = if (type == TEXT_TYPE) data else null

    @Throws(WriterException::class)
    fun encodeAsBitmap(): Bitmap? {
        val contents = contents ?: return null
        // UTF-8 keeps text outside Latin-1 readable by scanners
        val matrix = MultiFormatWriter().encode(
            contents, BarcodeFormat.QR_CODE, dimension, dimension,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        // Pixels go row by row. For a width of 300, index 301 is x 1, y 1.
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
        }
        // ARGB_8888 keeps the pure black and white values exactly.
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        const val TEXT_TYPE = "TEXT_TYPE"
    }
}
