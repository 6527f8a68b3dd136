// Stand-in for Google's Mobile Vision API (com.google.android.gms.vision), whose detectors run
// inside Google Play services, absent here. Only the members the app calls: a Detector hands each
// Frame's results to its Processor, and CameraSource feeds camera preview frames to a Detector.
package com.google.android.gms.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.Camera
import android.util.SparseArray
import android.view.SurfaceHolder
import java.nio.ByteBuffer

abstract class Detector<T> {
    private var processor: Processor<T>? = null

    abstract fun detect(frame: Frame): SparseArray<T>

    open fun isOperational(): Boolean = true

    fun setProcessor(processor: Processor<T>) {
        this.processor = processor
    }

    fun receiveFrame(frame: Frame) {
        processor?.receiveDetections(Detections(detect(frame)))
    }

    open fun release() {
        processor?.release()
        processor = null
    }

    interface Processor<T> {
        fun release()
        fun receiveDetections(detections: Detections<T>)
    }

    class Detections<T>(val detectedItems: SparseArray<T>)
}

/** Either a bitmap or NV21 image data with its size */
class Frame private constructor(val bitmap: Bitmap?, val grayscaleImageData: ByteBuffer?, val width: Int, val height: Int) {

    class Builder {
        private var bitmap: Bitmap? = null
        private var data: ByteBuffer? = null
        private var width = 0
        private var height = 0

        fun setBitmap(bitmap: Bitmap): Builder {
            this.bitmap = bitmap
            width = bitmap.width
            height = bitmap.height
            return this
        }

        fun setImageData(data: ByteBuffer, width: Int, height: Int, format: Int): Builder {
            // Only NV21 is accepted here, while Mobile Vision's Frame.Builder also takes NV16 and
            // YV12.
            require(format == ImageFormat.NV21) { "Unsupported image format: $format" }
            this.data = data
            this.width = width
            this.height = height
            return this
        }

        fun build(): Frame = Frame(bitmap, data, width, height)
    }
}

/** Opens the device camera on a preview surface and hands every preview frame to the detector */
class CameraSource private constructor(private val detector: Detector<*>, private val autoFocus: Boolean) {
    private var camera: Camera? = null

    class Builder(context: Context, private val detector: Detector<*>) {
        private var autoFocus = false

        fun setAutoFocusEnabled(enabled: Boolean): Builder {
            autoFocus = enabled
            return this
        }

        fun build(): CameraSource = CameraSource(detector, autoFocus)
    }

    fun start(holder: SurfaceHolder): CameraSource {
        if (camera != null) return this
        val camera = Camera.open()
        val parameters = camera.parameters
        if (autoFocus && parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            camera.parameters = parameters
        }
        camera.setPreviewDisplay(holder)
        // The preview size is fixed once the preview starts; reading parameters parses them anew
        val size = camera.parameters.previewSize
        // Each preview frame is detected at once on the camera callback's thread. The library's
        // CameraSource instead passes frames to its own processing thread and skips frames while
        // one is being detected.
        camera.setPreviewCallback { data, _ ->
            detector.receiveFrame(
                Frame.Builder().setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21).build()
            )
        }
        camera.startPreview()
        this.camera = camera
        return this
    }

    fun stop() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }
}
