/*
 * Shows one image whose path comes in the "image" intent extra and offers to save or share it from
 * the action menu. Glide loads the path into imgImage, and both save and share later read the
 * bitmap back from that view's drawable rather than from the path, so they do nothing until the
 * load has placed a BitmapDrawable there. On Android Q and later, saving inserts a JPEG through
 * MediaStore; on earlier versions it writes a file under the public Pictures folder and then asks
 * the media scanner to index it. Sharing writes one fixed temporary JPEG and hands it to other
 * apps through a FileProvider content URI. A banner ad is created in onCreate and destroyed in
 * onDestroy.
 */
package com.valvifen.whatscanandqrcode.whatscan.storysaver

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.valvifen.whatscanandqrcode.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImageDetailActivity : AppCompatActivity() {

    /**
     * Stays null when the intent has no "image" extra, and that null is still handed to Glide
     * unchanged.
     */
    private var imagePath: String? = null

    /////banner ad
    private var bannerAdView: AdView? = null

    /**
     * Only downloadQ inserts into this collection; the external-volume URI is used from Q on, and
     * the older constant below it.
     */
    private val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    } else {
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_detail)

        supportActionBar?.title = getString(R.string.image)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        ////adsManager
        bannerAdView = AdView(
            this,
            getString(R.string.banner_id), AdSize.BANNER_HEIGHT_50
        )

        bannerAdView?.also {
            findViewById<RelativeLayout>(R.id.bannerAdContainer)?.addView(it)
            it.loadAd()
        }

        if (intent.hasExtra("image")) {
            imagePath = intent.getStringExtra("image")
        }

        val imgImage = findViewById<AppCompatImageView>(R.id.imgImage)
        // The drawable Glide sets here is the only image source for downloadImage, downloadQ and
        // tempDownloadImage.
        Glide
                .with(this)
                .load(imagePath)
                .into(imgImage)


    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.action_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            // The up arrow in the action bar closes this screen.
            android.R.id.home -> {
                finish()
                true
            }

            R.id.actionSave -> {
                // User chose the "Save" item, store the image
                downloadImage()
                true
            }

            R.id.actionShare -> {
                // User chose the "Share" action, share the image
                tempDownloadImage()
                true
            }

            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }

    }

    /**
     * On Q and later this delegates to downloadQ and ignores the Uri it returns; below Q it writes
     * the file itself to Pictures/<app_name>/<current millis>.jpg.
     */
    private fun downloadImage() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadQ()        //method call for scoped storage
        } else {

            val imgImage = findViewById<AppCompatImageView>(R.id.imgImage)
            // Until the Glide load has finished with a bitmap there is nothing to save. The same
            // holds in downloadQ and tempDownloadImage.
            val drawable = imgImage.drawable as? BitmapDrawable ?: return
            val bitmap = drawable.bitmap

            val downloads =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

            val folderPath = downloads.absolutePath
            val path = getString(R.string.app_name)

            val folder = File(folderPath, path)
            // The result of mkdirs is not checked, so a folder that cannot be made surfaces as an
            // IOException from FileOutputStream, caught below.
            if (!folder.exists()) {
                folder.mkdirs()
            }

            try {
                // The name is the current time in milliseconds plus ".jpg", and quality 100 is the
                // highest JPEG quality.
                val filePath = folder.absolutePath + "/" + System.currentTimeMillis() + ".jpg"
                // use closes the stream also when writing fails
                FileOutputStream(filePath).use { fileOutputStream ->

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)

                    fileOutputStream.flush()
                }

                // Tells the media scanner about the new file so galleries can list it.
                MediaScannerConnection.scanFile(
                    this, arrayOf(filePath), arrayOf("image/jpeg"),
                    null
                )

                // Reached only when nothing above threw, so the toast confirms a completed write.
                Toast.makeText(this, "Save Image Successfully.", Toast.LENGTH_SHORT).show()

            } catch (exception: IOException) {
                // A failed save is only logged and the user sees no message.
                exception.printStackTrace()
            }
        }
    }

    /**
     * Saves through MediaStore in three steps: insert a row marked IS_PENDING=1, write the JPEG
     * bytes to its URI, then set IS_PENDING back to 0 so other apps can see the file. It returns
     * that URI, or null when there is no bitmap yet. A null insert throws a RuntimeException,
     * which downloadImage does not catch. The folder here is the fixed Pictures/WhatScan, not the
     * app_name string used below Q.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun downloadQ(): Uri? {

        val imgImage = findViewById<AppCompatImageView>(R.id.imgImage)
        val drawable = imgImage.drawable as? BitmapDrawable ?: return null
        val bitmap = drawable.bitmap

        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis().toString() + ".jpg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/WhatScan")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.IS_PENDING, 1)

        }

        val uri = contentResolver.insert(collection, cv)
            ?: throw RuntimeException("MediaStore failed for some reason") //something went wrong


        contentResolver.openOutputStream(uri)?.use { outputStream ->

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)

            outputStream.apply {

                flush()
                close()

            }

        }


        // Clearing first makes the update change only IS_PENDING, instead of resending the name,
        // path and type.
        cv.clear()
        cv.put(MediaStore.Images.Media.IS_PENDING, 0)
        contentResolver.update(uri, cv, null, null)

        return uri
    }

    ///////for share
    private fun tempDownloadImage() {

        // Each share overwrites the same file, Pictures/<app_name>/.share/.temp_share.jpg, so only
        // the latest shared image is kept there.
        val imgImage = findViewById<AppCompatImageView>(R.id.imgImage)
        val drawable = imgImage.drawable as? BitmapDrawable ?: return
        val bitmap = drawable.bitmap

        val downloads =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        val folderPath = "${downloads.absolutePath}/${getString(R.string.app_name)}/.share"

        val folder = File(folderPath)
        if (!folder.exists()) {
            folder.mkdirs()
        }

        try {
            val image = File("${folder.absolutePath}/.temp_share.jpg")

            FileOutputStream("${folder.absolutePath}/.temp_share.jpg").use { fileOutputStream ->

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)

                fileOutputStream.flush()
            }

            ///for sharing image
            val sharingIntent = Intent(Intent.ACTION_SEND)

            // getUriForFile needs a FileProvider declared under AUTHORITY whose paths cover this
            // folder; otherwise it throws IllegalArgumentException, which the IOException catch
            // does not handle.
            val imageUri: Uri = FileProvider.getUriForFile(this, AUTHORITY, image)

            sharingIntent.type = "image/jpeg"
            // The read grant lets the app picked in the chooser open the content URI without
            // storage permission of its own.
            sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri)

            // Wrapping in a chooser makes the app picker appear on each share.
            startActivity(Intent.createChooser(sharingIntent, "Share image using"))

        } catch (exception: IOException) {
            exception.printStackTrace()
        }
    }

    override fun onDestroy() {
        // The ad is destroyed before the superclass tears the activity down.
        bannerAdView?.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * Must equal the authority of the FileProvider that getUriForFile looks up.
         */
        private const val AUTHORITY: String = "com.valvifen.whatscanandqrcode.provider"
    }

}
