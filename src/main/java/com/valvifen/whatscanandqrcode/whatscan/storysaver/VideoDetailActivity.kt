/*
 * Plays one video file, whose path arrives as the "videoPath" extra, and offers Save and Share in
 * the action bar. Save copies the file into Movies/WhatScan. From Android Q it uses a pending
 * MediaStore row that is published after the copy. On older versions it copies the file straight
 * into the public folder and asks the media scanner to index it. Share passes a FileProvider URI
 * under AUTHORITY with read permission granted. Both actions return early when no path was given.
 */
package com.valvifen.whatscanandqrcode.whatscan.storysaver

import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.valvifen.whatscanandqrcode.R
import java.io.File

/**
 * Plays a video status and saves or shares it, as ImageDetailActivity does for images.
 */
class VideoDetailActivity : AppCompatActivity() {

    /**
     * Null when the starting intent has no "videoPath" extra. Save and share then do nothing.
     */
    private var videoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_detail)

        supportActionBar?.title = getString(R.string.video)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        videoPath = intent.getStringExtra("videoPath")

        val videoView = findViewById<VideoView>(R.id.videoView)
        // Anchoring the controller to the VideoView places its play, pause and seek bar over the
        // video.
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoPath(videoPath)
        videoView.start()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.action_menu, menu)
        // The menu holds actionSave and actionShare, which onOptionsItemSelected handles.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // android.R.id.home is the up arrow enabled in onCreate, and it just closes the
            // screen.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.actionSave -> {
                downloadVideo()
                true
            }
            R.id.actionShare -> {
                shareVideo()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun downloadVideo() {
        // A missing path returns before any file or MediaStore row is created.
        val source = File(videoPath ?: return)
        // The name is a millisecond timestamp, so each save makes a new file rather than reusing a
        // name.
        val name = "${System.currentTimeMillis()}.mp4"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the copy goes through MediaStore into Movies/WhatScan
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/WhatScan")
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // IS_PENDING 1 keeps the new row hidden from other apps while its bytes are still
                // being written.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            // A null from insert means no row was made, and this turns it into an exception.
            val uri = contentResolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values)
                ?: throw RuntimeException("MediaStore failed for some reason")
            // use closes both streams even if the copy throws. If no output stream opens, nothing
            // is copied.
            contentResolver.openOutputStream(uri)?.use { output -> source.inputStream().use { it.copyTo(output) } }
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            // Clearing IS_PENDING publishes the finished file to the gallery.
            contentResolver.update(uri, values, null, null)
        } else {
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "WhatScan")
            folder.mkdirs()
            // copyTo does not overwrite, so an existing target with the same name throws
            // FileAlreadyExistsException.
            val target = source.copyTo(File(folder, name))
            // Without a scan, the copied file would not show up in media apps until the system
            // indexes it later.
            MediaScannerConnection.scanFile(this, arrayOf(target.absolutePath), arrayOf("video/mp4"), null)
        }
        // Reached only if the chosen branch finished without throwing.
        Toast.makeText(this, "Save Video Successfully.", Toast.LENGTH_SHORT).show()
    }

    private fun shareVideo() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "video/mp4"
        // The grant lets the receiving app read the content URI, which stays private otherwise.
        sharingIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        sharingIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(this, AUTHORITY, File(videoPath ?: return))
        )
        startActivity(Intent.createChooser(sharingIntent, "Share video using"))
    }

    companion object {
        private const val AUTHORITY: String = "com.valvifen.whatscanandqrcode.provider"
    }
}
