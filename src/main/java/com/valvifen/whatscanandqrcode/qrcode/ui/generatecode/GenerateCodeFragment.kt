/*
 * Turns typed text into a QR code image and saves it as a JPEG in a Pictures/QrCode folder. The
 * generate button reads and trims the text, sizes the code from the screen, encodes it with
 * QRGEncoder and stores the result in the bitmap field, which the image view then shows. The save
 * menu item reads that same field, so saving does nothing until a code has been made. Saving
 * checks the storage permission on Marshmallow and later, then writes through MediaStore on
 * Android 10 and later or to a plain file on older versions.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.generatecode

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.WriterException
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.qrcode.utils.PERMISSION_REQUEST_CODE
import com.valvifen.whatscanandqrcode.qrcode.utils.checkPermissions
import com.valvifen.whatscanandqrcode.qrcode.utils.generator.QRGEncoder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class GenerateCodeFragment : Fragment() {

    private var inputValue: String? = null
    private var bitmap: Bitmap? = null
    private var qrgEncoder: QRGEncoder? = null
    /**
     * Images collection that downloadQ inserts into; only downloadQ reads it, and that runs only
     * on Android 10 and later.
     */
    private val collection =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri(
            MediaStore.VOLUME_EXTERNAL
        ) else MediaStore.Images.Media.EXTERNAL_CONTENT_URI


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(
            R.layout.fragment_generate_code, container,
            false
        )
        setHasOptionsMenu(true)
        return rootView.rootView

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

            requireView().findViewById<MaterialButton>(R.id.btnQrCode).setOnClickListener {

                // Clears any earlier error before each new attempt.
                requireView().findViewById<TextInputLayout>(R.id.inputQrText).error = ""
                // Trimming makes text made only of spaces count as empty, so it gets the "Please
                // enter text" error.
                inputValue = requireView().findViewById<TextInputEditText>(R.id.edtQrText).text.toString().trim()
                if (!inputValue.isNullOrEmpty()) {
                    val windowManager =
                        activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val display = windowManager.defaultDisplay
                    val point = Point()
                    display.getSize(point)
                    var width = point.x
                    val height = point.y
                    // QR code side is three quarters of the smaller screen dimension
                    var smallerDimension = if (width < height) width else height
                    // Multiplying before dividing keeps integer precision; a 1080 x 1920 screen
                    // gives 1080 * 3 / 4 = 810 pixels.
                    smallerDimension = smallerDimension * 3 / 4
                    qrgEncoder = QRGEncoder(
                        inputValue!!,
                        null,
                        "TEXT_TYPE",
                        smallerDimension
                    )
                    // If encoding throws, no code is shown or saved, and the field tells why.
                    try {
                        bitmap = qrgEncoder?.encodeAsBitmap()
                    } catch (e: WriterException) {
                        e.printStackTrace()
                        bitmap = null
                        requireView().findViewById<TextInputLayout>(R.id.inputQrText).error = "Could not make a QR code of this text"
                    }
                      // After a failed encode the bitmap is null here, which clears the image view
                      // instead of leaving the previous code on screen.
                      requireView().findViewById<AppCompatImageView>(R.id.imgQr).setImageBitmap(bitmap)
                }else{
                    requireView().findViewById<TextInputLayout>(R.id.inputQrText).error = "Please enter text"
                }
        }
    }



    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
            inflater.inflate(R.menu.menu_qr_code_fragment, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
                // With no code generated yet, the item is consumed and nothing is saved.
                if (bitmap == null) return true
                // Below Marshmallow, storage permission is granted at install, so the image is
                // saved directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermission()
                } else {
                    downloadImage()
                }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun checkPermission() {
        // Saves only when checkPermissions returns true; otherwise a save can still come from
        // onRequestPermissionsResult.
        if (checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
            downloadImage()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only PERMISSION_REQUEST_CODE is handled. A grant saves the image. A denial, or an
            // empty result from an interrupted request, finishes the host activity.
            PERMISSION_REQUEST_CODE -> if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED)
                downloadImage()
            else
                activity?.finish()
        }
    }

    private fun downloadImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadQ()
        } else {
            // Before Android 10, the file is written straight into the public Pictures directory
            // under QrCode, which is created on first use.
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val myDir = File(path.absolutePath, "QrCode")
            if (!myDir.exists()) {
                myDir.mkdirs()
            }
            // The file is named after the current time in milliseconds, so each save gets a new
            // name.
            val name = "${System.currentTimeMillis()}.jpg"
            try {
                val filePath = "${myDir.absolutePath}/$name"
                // use closes the stream also when writing fails
                FileOutputStream(filePath).use { out ->
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.flush()
                }
                // Scanning registers the new file with the media store so gallery apps can list
                // it.
                MediaScannerConnection.scanFile(
                    activity!!,
                    arrayOf(filePath),
                    arrayOf("image/jpeg"),
                    null
                )
                Toast.makeText(activity!!, "Save Image Successfully.", Toast.LENGTH_SHORT).show()
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(activity!!, "Could not save the image.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Adds the image through MediaStore in three steps: insert a pending row, write the JPEG into
     * it, then clear the pending flag.
     */
    private fun downloadQ(): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${System.currentTimeMillis()}.jpg")
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/QrCode"
            )
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // While IS_PENDING is 1, other apps cannot see the half-written image.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        val resolver = activity?.contentResolver
        // If the insert returns null, this exception propagates out of downloadImage, because
        // nothing here catches it.
        val uri = resolver?.insert(collection, values) ?: throw RuntimeException("MediaStore failed for some reason")
        resolver!!.openOutputStream(uri)?.use {

            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, it)
            it.flush()
            it.close()
        }
        // Clearing the values makes the update change only IS_PENDING, which publishes the
        // finished image.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    }
}
