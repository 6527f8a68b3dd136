// Stand-in for Mobile Vision's barcode API (com.google.android.gms.vision.barcode), whose detector
// runs inside Google Play services, absent here. Decoding is handed to ZXing: its readers find the
// code and its ResultParser fills the typed field, as the real Barcode has them.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.client.result.AddressBookParsedResult
import com.google.zxing.client.result.EmailAddressParsedResult
import com.google.zxing.client.result.GeoParsedResult
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.TelParsedResult
import com.google.zxing.client.result.URIParsedResult
import com.google.zxing.client.result.WifiParsedResult
import java.io.Serializable

class Barcode : Parcelable {
    var format = 0
    var rawValue: String = ""
    var displayValue: String = ""
    var url: UrlBookmark? = null
    var wifi: WiFi? = null
    var email: Email? = null
    var phone: Phone? = null
    var geoPoint: GeoPoint? = null
    var contactInfo: ContactInfo? = null

    class UrlBookmark(var title: String?, var url: String?) : Serializable
    class Email(var address: String?, var subject: String?, var body: String?) : Serializable
    class Phone(var number: String?) : Serializable
    class GeoPoint(var lat: Double, var lng: Double) : Serializable
    /**
     * Phones and emails are plain strings here, whereas Mobile Vision's ContactInfo holds Phone
     * and Email objects and a PersonName.
     */
    class ContactInfo(var name: String?, var phones: List<String>, var emails: List<String>) : Serializable

    class WiFi(var ssid: String?, var password: String?, var encryptionType: Int) : Serializable {
        companion object {
            const val OPEN = 1
            const val WPA = 2
            const val WEP = 3
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(format)
        dest.writeString(rawValue)
        dest.writeString(displayValue)
        listOf(url, wifi, email, phone, geoPoint, contactInfo).forEach { dest.writeSerializable(it) }
    }

    companion object {
        const val DATA_MATRIX = 16
        const val QR_CODE = 256

        @JvmField
        val CREATOR = object : Parcelable.Creator<Barcode> {
            override fun createFromParcel(source: Parcel) = Barcode().apply {
                format = source.readInt()
                rawValue = source.readString().orEmpty()
                displayValue = source.readString().orEmpty()
                url = source.readSerializable() as UrlBookmark?
                wifi = source.readSerializable() as WiFi?
                email = source.readSerializable() as Email?
                phone = source.readSerializable() as Phone?
                geoPoint = source.readSerializable() as GeoPoint?
                contactInfo = source.readSerializable() as ContactInfo?
            }
            override fun newArray(size: Int) = arrayOfNulls<Barcode>(size)
        }
    }
}

class BarcodeDetector private constructor(formats: Int) : Detector<Barcode>() {
    private val reader = MultiFormatReader().apply {
        // Only DATA_MATRIX and QR_CODE map to ZXing formats, so other bits of the mask are
        // dropped. Mobile Vision's detector also reads 1D codes, PDF417 and Aztec.
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to FORMATS.filterKeys { formats and it != 0 }.values.toList()))
    }

    class Builder(context: Context?) {
        private var formats = 0

        fun setBarcodeFormats(formats: Int): Builder {
            this.formats = formats
            return this
        }

        fun build() = BarcodeDetector(formats)
    }

    /** Keyed by position; empty when the frame holds no code of the formats asked for */
    override fun detect(frame: Frame): SparseArray<Barcode> {
        val detected = SparseArray<Barcode>()
        val source: LuminanceSource = frame.bitmap?.let {
            val pixels = IntArray(it.width * it.height)
            it.getPixels(pixels, 0, it.width, 0, 0, it.width, it.height)
            RGBLuminanceSource(it.width, it.height, pixels)
        } ?: frame.grayscaleImageData!!.let {
            PlanarYUVLuminanceSource(it.array(), frame.width, frame.height, 0, 0, frame.width, frame.height, false)
        }
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: NotFoundException) {
            return detected
        } finally {
            reader.reset()
        }
        val parsed = ResultParser.parseResult(result)
        val barcode = Barcode()
        barcode.format = FORMATS.entries.first { it.value == result.barcodeFormat }.key
        barcode.rawValue = result.text
        barcode.displayValue = parsed.displayResult
        when (parsed) {
            is URIParsedResult -> barcode.url = Barcode.UrlBookmark(parsed.title, parsed.uri)
            is WifiParsedResult -> barcode.wifi = Barcode.WiFi(
                parsed.ssid, parsed.password,
                when {
                    parsed.networkEncryption.startsWith("WPA") -> Barcode.WiFi.WPA
                    parsed.networkEncryption == "WEP" -> Barcode.WiFi.WEP
                    else -> Barcode.WiFi.OPEN
                }
            )
            is EmailAddressParsedResult -> barcode.email =
                Barcode.Email(parsed.tos?.firstOrNull(), parsed.subject, parsed.body)
            is TelParsedResult -> barcode.phone = Barcode.Phone(parsed.number)
            is GeoParsedResult -> barcode.geoPoint = Barcode.GeoPoint(parsed.latitude, parsed.longitude)
            is AddressBookParsedResult -> barcode.contactInfo = Barcode.ContactInfo(
                parsed.names?.firstOrNull(), parsed.phoneNumbers?.toList().orEmpty(), parsed.emails?.toList().orEmpty()
            )
        }
        // At most one barcode is returned per frame, always at key 0, while Mobile Vision's
        // detector can report several codes found in one frame.
        detected.put(0, barcode)
        return detected
    }

    companion object {
        private val FORMATS = mapOf(Barcode.DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.QR_CODE to BarcodeFormat.QR_CODE)
    }
}
