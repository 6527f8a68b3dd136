/*
 * Shared helpers for the Robolectric tests. qrBitmap and nv21 produce QR images in the two forms
 * the app consumes: a bitmap for gallery picks and a camera preview frame. decode reads a
 * generated bitmap back to text. settle, field, answerPermissions and View.click let tests drive
 * the main looper, private state and permission results. ShadowImagesMedia takes effect only in
 * test classes that list it in their Robolectric config.
 */
package com.valvifen.whatscanandqrcode

import android.app.Activity
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.valvifen.whatscanandqrcode.qrcode.utils.generator.QRGEncoder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration

/** Test helpers: QR images to scan and a reader for generated ones */
fun qrBitmap(text: String): Bitmap = QRGEncoder(text, null, "TEXT_TYPE", 300).encodeAsBitmap()!!

fun decode(bitmap: Bitmap): String {
    val pixels = IntArray(bitmap.width * bitmap.height)
    // getPixels fills one ARGB int per pixel, row by row, which is the layout RGBLuminanceSource
    // expects.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // HybridBinarizer turns luminance into black and white. If no code is found, decode throws
    // NotFoundException rather than returning null.
    return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}

/** A camera preview frame in NV21: the code in the luminance plane, grey chroma */
fun nv21(text: String, width: Int, height: Int): ByteArray {
    // The matrix has at least width by height modules, so every pixel read below exists.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
    // NV21 is a full luma plane followed by interleaved chroma at quarter resolution. 640 by 480
    // gives 307200 plus 153600, which is 460800 bytes.
    val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
    // Only the luma plane is written: dark modules become 0 and light ones 255.
    for (y in 0 until height) for (x in 0 until width) frame[y * width + x] = if (matrix[x, y]) 0 else 255.toByte()
    return frame
}

/** Runs the main looper long enough for pending frames, layouts and posted work */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

/**
 * getDeclaredField looks only at the object's own class, so a field inherited from a superclass is
 * not found.
 */
fun field(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

/** Answers the activity's pending permission request as Android does, which first clears it */
fun answerPermissions(activity: Activity, result: Int) {
    // Reads the request the activity last made through its shadow. That request must exist, or the
    // next line fails.
    val request = shadowOf(activity).lastRequestedPermission
    // Android's Activity ignores a new permission request while this flag is set, so clearing it
    // lets the activity ask again after this answer.
    Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.set(activity, false)
    // Every requested permission gets the same result, for example PERMISSION_DENIED for all of
    // them.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
}

/**
 * Settling after the click lets any posted work and fragment commits run before the test checks
 * the views.
 */
fun View.click() = performClick().also { settle() }

/** Decodes the picked image as Android does; Robolectric's own shadow answers a blank one */
@Implements(MediaStore.Images.Media::class)
class ShadowImagesMedia {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
    }
}
