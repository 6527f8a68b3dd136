// The build reads class files the old way, which takes Throwable.printStackTrace for a symbol of java.base
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package com.valvifen.whatscanandqrcode.qrcode.ui.gallery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.qrcode.dbhelper.DBHelper
import com.valvifen.whatscanandqrcode.qrcode.ui.details.DisplayInfoActivity
import com.valvifen.whatscanandqrcode.qrcode.utils.PERMISSION_REQUEST_CODE
import com.valvifen.whatscanandqrcode.qrcode.utils.checkPermissions

/**
 * Lets the user pick a gallery image, decodes a QR or Data Matrix code from it, saves the result
 * through DBHelper and opens DisplayInfoActivity with the decoded Barcode. Control runs from the
 * button in onActivityCreated, through a permission check on API 23 and up, to the system picker,
 * and ends in onActivityResult, or in onRequestPermissionsResult when permission must be granted
 * first.
 */
class GalleryFragment : Fragment() {
    /**
     * Request code that tags the picker launch, so onActivityResult handles only results that
     * carry this value.
     */
    private val pickFromFile = 1000
    /**
     * Null until onCreateView runs; every insert goes through ?. so a missing helper skips saving
     * without failing the pick.
     */
    private var dbHelper: DBHelper? = null


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_gallery, container, false)
        // Built again on each view creation and used only by onActivityResult to store decoded
        // codes.
        dbHelper = DBHelper(activity!!)
        return view.rootView
    }

    /**
     * The click listener is wired here because requireView() throws unless onCreateView has
     * already returned a view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.btnTap).setOnClickListener {
            // Below API 23 storage permission is granted at install time, so the picker opens
            // without a runtime check.
            if (SDK_INT >= Build.VERSION_CODES.M) {
                checkPermission()
            } else {
                selectImage()
            }
        }
    }

    private fun checkPermission() {
        // When this returns false, no picker opens from here; selectImage is then reached only
        // through onRequestPermissionsResult.
        if (checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))) {
            selectImage()
        }
    }

    private fun selectImage() {
        // ACTION_PICK on the external images collection returns the chosen image's content URI in
        // the result intent's data.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, pickFromFile)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as the user backing out of the picker, is ignored with no
        // message, and request codes other than pickFromFile fall through the when.
        if (resultCode == Activity.RESULT_OK) {
            try {
                when (requestCode) {
                    pickFromFile -> {
                        if (data != null) {
                            val uri = data.data
                            // The same decoded bitmap is both displayed and passed to the
                            // detector, so what the user sees is what gets scanned.
                            val bitmap = MediaStore.Images.Media.getBitmap(activity?.contentResolver, uri)
                            Glide.with(activity!!).load(bitmap)
                                .into(requireView().findViewById<AppCompatImageView>(R.id.imgQrCode))
                            // Made visible before detection, so the picked image stays on screen
                            // even when no code is then found.
                            requireView().findViewById<AppCompatImageView>(R.id.imgQrCode).visibility = View.VISIBLE

                            // The format flags are ORed together, so only Data Matrix and QR codes
                            // are reported; other symbologies in the image are not detected.
                            val barcodeDetector = BarcodeDetector.Builder(activity?.applicationContext)
                                .setBarcodeFormats(
                                    Barcode.DATA_MATRIX or Barcode.QR_CODE
                                ).build()

                            // Only the first detected barcode is used, and any others in the image
                            // are ignored. The detector serves this one pick and is released.
                            val barcode = barcodeDetector.detect(
                                Frame.Builder()
                                    .setBitmap(bitmap)
                                    .build()
                            ).also { barcodeDetector.release() }.valueAt(0)
                            // The whole Barcode is serialized to JSON and stored next to its
                            // displayValue, keeping every parsed field in the record.
                            val barcodeJson = Gson().toJson(barcode)

                            // Branches are tried in order and the first non-null field wins: a
                            // code carrying both contactInfo and a url is stored as "contactInfo",
                            // and one with none of these fields as "general".
                            when {
                                barcode.contactInfo != null -> {
                                    dbHelper?.insertQRScanResult(
                                        barcode.displayValue,
                                        barcodeJson,
                                        "contactInfo",
                                        System.currentTimeMillis()
                                    )
                                }
                                barcode.wifi != null -> {
                                    dbHelper?.insertQRScanResult(
                                        barcode.displayValue,
                                        barcodeJson,
                                        "wifi",
                                        System.currentTimeMillis()
                                    )
                                }
                                barcode.email != null -> {
                                    dbHelper?.insertQRScanResult(
                                        barcode.displayValue,
                                        barcodeJson,
                                        "email",
                                        System.currentTimeMillis()
                                    )
                                }
                                barcode.geoPoint != null -> {
                                    dbHelper?.insertQRScanResult(
                                        barcode.displayValue,
                                        barcodeJson,
                                        "geoPoint",
                                        System.currentTimeMillis()
                                    )
                                }
                                barcode.url != null -> {
                                    dbHelper?.insertQRScanResult(
                                        barcode.displayValue,
                                        barcodeJson,
                                        "url",
                                        System.currentTimeMillis()
                                    )
                                }
                                barcode.phone != null -> {
                                    dbHelper?.insertQRScanResult(
                                        barcode.displayValue,
                                        barcodeJson,
                                        "phone",
                                        System.currentTimeMillis()
                                    )
                                }
                                else -> {
                                    dbHelper?.insertQRScanResult(
                                        barcode.displayValue,
                                        barcodeJson,
                                        "general",
                                        System.currentTimeMillis()
                                    )
                                }
                            }

                            // The saved record is not passed on; the details screen receives the
                            // Barcode object itself as an extra.
                            val intent = DisplayInfoActivity.getIntent(activity!!)
                            intent.removeExtra("barcodeIntentKey")
                            intent.putExtra("barcodeIntentKey", barcode)
                            // If a DisplayInfoActivity is already in the task, it is brought to
                            // the front rather than stacked again.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            startActivity(intent)
                        }
                    }
                }
            } catch (e: Throwable) {
                // Every Throwable from decoding, saving or launching ends here, so a failed insert
                // or launch also shows the no-code message.
                e.printStackTrace()
                // Mostly an image with no code in it, whose first result does not exist
                Toast.makeText(activity, "No code found in this image", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reached after a runtime permission request; the picker opens only from a grant here or from
     * the button when the check passes.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            // Only PERMISSION_REQUEST_CODE is handled. A denial or an empty result closes the host
            // activity.
            PERMISSION_REQUEST_CODE -> {
                // Only the first result is checked, so just the first permission in the request
                // decides between the picker and closing.
                if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    // A grant opens the picker right away, so the user need not tap the button
                    // again.
                    selectImage()
                } else {
                    activity?.finish()
                }
            }
        }
    }
}
