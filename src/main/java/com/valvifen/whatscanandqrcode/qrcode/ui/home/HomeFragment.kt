/*
 * Scans QR codes with the camera and opens a details screen for each one found. On every resume it
 * asks for the camera permission through the shared checkPermissions helper. When the permission
 * is already held, or is granted later in onRequestPermissionsResult, runCamera builds a QR-only
 * BarcodeDetector and a CameraSource tied to the surface view. Detections reach onBarcodeDetected,
 * which saves the first barcode with a type tag and its JSON form through DBHelper, then starts
 * DisplayInfoActivity with that barcode. onDestroyView stops the camera and releases the detector,
 * so the next view builds its own.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.gson.Gson
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.qrcode.dbhelper.DBHelper
import com.valvifen.whatscanandqrcode.qrcode.ui.details.DisplayInfoActivity
import com.valvifen.whatscanandqrcode.qrcode.utils.CONTACTINFO
import com.valvifen.whatscanandqrcode.qrcode.utils.EMAIL
import com.valvifen.whatscanandqrcode.qrcode.utils.GENERAL
import com.valvifen.whatscanandqrcode.qrcode.utils.GEOPOINT
import com.valvifen.whatscanandqrcode.qrcode.utils.PERMISSION_REQUEST_CODE
import com.valvifen.whatscanandqrcode.qrcode.utils.PHONE
import com.valvifen.whatscanandqrcode.qrcode.utils.URL
import com.valvifen.whatscanandqrcode.qrcode.utils.WIFI
import com.valvifen.whatscanandqrcode.qrcode.utils.checkPermissions
import java.io.IOException

class HomeFragment : Fragment() {
    /**
     * Assigned only in launchBarcodeDetector, after barcodeDetector is set; onDestroyView stops it
     * only when barcodeDetector is non-null.
     */
    private lateinit var cameraSource: CameraSource
    /**
     * Null means the current view has no detector yet; launchBarcodeDetector uses this as its
     * built-once check.
     */
    private var barcodeDetector: BarcodeDetector? = null
    private var dbHelper: DBHelper? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        // Created once per view and read from the detection callback; activity!! throws if the
        // fragment is not attached.
        dbHelper = DBHelper(activity!!)
        return view.rootView
    }

    /**
     * Runs on every resume, so returning from settings or from a permission dialog gets a fresh
     * check and, if granted, the view's detector and camera.
     */
    override fun onResume() {
        super.onResume()
        checkPermission()
    }

    // The detector and camera source belong to the view, so a new view builds its own
    override fun onDestroyView() {
        super.onDestroyView()
        barcodeDetector?.let {
            // The camera is stopped before the detector that it feeds is released.
            cameraSource.stop()
            it.release()
        }
        // Clearing this lets launchBarcodeDetector build a fresh detector and camera for the next
        // view.
        barcodeDetector = null
    }

    private fun launchBarcodeDetector() {
        // Built once a view: its surface callback restarts the camera whenever the surface returns
        if (barcodeDetector != null) return
        barcodeDetector = BarcodeDetector.Builder(activity!!).setBarcodeFormats(Barcode.QR_CODE).build()
        // Every batch of detections produced from camera frames goes to onBarcodeDetected; the
        // processor holds nothing, so release is empty.
        barcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                onBarcodeDetected(detections)
            }
        })
        // The camera source pushes its frames into the detector, with autofocus on.
        cameraSource = CameraSource.Builder(activity!!, barcodeDetector!!).setAutoFocusEnabled(true).build()
        requireView().findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // A SecurityException (permission revoked) or an IOException (camera cannot
                    // open) is only logged, so scanning stays off until the surface is created
                    // again.
                    cameraSource.start(requireView().findViewById<SurfaceView>(R.id.surfaceView).holder)
                } catch (e: SecurityException) {
                    Log.e(TAG, e.message, e)
                } catch (e: IOException) {
                    Log.e(TAG, e.message, e)
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // surfaceCreated starts the camera again when the surface comes back.
                cameraSource.stop()
            }
        })
    }

    private fun onBarcodeDetected(detections: Detector.Detections<Barcode>) {
        val barcodes = detections.detectedItems
        // An empty result means this frame held no QR code, so nothing is stored or launched.
        if (barcodes.size() != 0) {
            val gson = Gson()
            // Only the first detected barcode is used, and the whole Barcode object is saved as
            // JSON.
            val data = gson.toJson(barcodes.valueAt(0))

            // The first non-null structured field picks the type tag, so order matters: a code
            // carrying both contact info and a URL is saved as CONTACTINFO, and one with none of
            // these fields is saved as GENERAL.
            when {
                barcodes.valueAt(0).contactInfo != null -> {
                    dbHelper?.insertQRScanResult(barcodes.valueAt(0).displayValue, data, CONTACTINFO, System.currentTimeMillis())
                }
                barcodes.valueAt(0).wifi != null -> {
                    dbHelper?.insertQRScanResult(barcodes.valueAt(0).displayValue, data, WIFI, System.currentTimeMillis())
                }
                barcodes.valueAt(0).email != null -> {
                    dbHelper?.insertQRScanResult(barcodes.valueAt(0).displayValue, data, EMAIL, System.currentTimeMillis())
                }
                barcodes.valueAt(0).geoPoint != null -> {
                    dbHelper?.insertQRScanResult(barcodes.valueAt(0).displayValue, data, GEOPOINT, System.currentTimeMillis())
                }
                barcodes.valueAt(0).url != null -> {
                    dbHelper?.insertQRScanResult(barcodes.valueAt(0).displayValue, data, URL, System.currentTimeMillis())
                }
                barcodes.valueAt(0).phone != null -> {
                    dbHelper?.insertQRScanResult(barcodes.valueAt(0).displayValue, data, PHONE, System.currentTimeMillis())
                }
                else -> {
                    dbHelper?.insertQRScanResult(barcodes.valueAt(0).displayValue, data, GENERAL, System.currentTimeMillis())
                }
            }

            val intent = DisplayInfoActivity.getIntent(activity!!)
            intent.removeExtra(BARCODE_KEY)
            // The Barcode is passed as a parcelable extra under BARCODE_KEY.
            intent.putExtra(BARCODE_KEY, barcodes.valueAt(0))
            // When consecutive frames detect the same code, an existing DisplayInfoActivity is
            // brought to the front instead of a new one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            Log.d(tag, barcodes.valueAt(0).rawValue)
        }
    }

    private fun runCamera() {
        launchBarcodeDetector()
        requireView().findViewById<SurfaceView>(R.id.surfaceView).visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.imgPreview).visibility = View.VISIBLE
    }

    private fun checkPermission() {
        // True only when the camera permission is already held; otherwise a request is started and
        // the answer comes back through onRequestPermissionsResult.
        if (checkPermissions(arrayOf(Manifest.permission.CAMERA)))
            runCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // An empty result (dialog dismissed) or a denial closes the host activity.
                if (grantResults.isEmpty() || grantResults.first() != PackageManager.PERMISSION_GRANTED) {
                    activity?.finish()
                } else {
                    runCamera()
                }
            }
        }
    }

    companion object {
        const val BARCODE_KEY = "barcodeIntentKey"
        const val TAG = "HomeFragment"
    }
}
