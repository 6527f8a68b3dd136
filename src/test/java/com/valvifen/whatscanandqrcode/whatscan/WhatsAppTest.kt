/*
 * Drives the WhatsApp-side screens under Robolectric with native graphics: the web page, the
 * how-to steps, the status browser with its image and video tabs, its storage permission flow, and
 * the image and video detail screens. Status files are real JPEGs written into the statuses folder
 * of the test's external storage, each with a chosen modification time, before a screen is built.
 * Setup resets static caches in FileProvider and Glide that would otherwise keep an earlier test's
 * storage or application. Helpers build the status screen with permission granted, find a tab's
 * grid, tap a row with a touch pair, and check save and share through the content resolver and the
 * started intent.
 */
package com.valvifen.whatscanandqrcode.whatscan

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.answerPermissions
import com.valvifen.whatscanandqrcode.click
import com.valvifen.whatscanandqrcode.settle
import com.valvifen.whatscanandqrcode.whatscan.storysaver.ImageDetailActivity
import com.valvifen.whatscanandqrcode.whatscan.storysaver.StoryActivity
import com.valvifen.whatscanandqrcode.whatscan.storysaver.VideoDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowVideoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WhatsAppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder the status screen reads. It lies under the per-test external storage, so it is
     * absent until status() creates it.
     */
    private val statuses = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")

    /**
     * Every file holds an 8x8 JPEG, even one named .mp4. The tests therefore expect the tabs to
     * split files by name, not by content, and the modification time sets their order.
     */
    private fun status(name: String, modified: Long) = File(statuses, name).apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // This is set after writing, because writing the file would move its time again.
        setLastModified(modified)
    }

    @Before
    fun storageAsOnADevice() {
        // Public folders such as Pictures lie in external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // FileProvider keeps its roots in a static cache, and each test has its own storage folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // So does Glide its instance, bound to an earlier test's application
        Glide.tearDown()
    }

    private fun content(activity: Activity): View = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    @Test
    fun whatsWebLoadsTheSiteAsADesktopBrowser() {
        // The activity's content view is the WebView itself, so the first child of the content
        // frame is cast directly.
        val webView = content(Robolectric.buildActivity(WhatsWebActivity::class.java).setup().get()) as WebView
        assertEquals("https://web.whatsapp.com", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WhatsWebActivity.DESKTOP_USER_AGENT, webView.settings.userAgentString)
    }

    @Test
    fun howToUseShowsTheSteps() {
        val activity = Robolectric.buildActivity(HowToUseActivity::class.java).setup().get()
        val steps = ((content(activity) as ScrollView).getChildAt(0) as TextView).text.toString()
        assertTrue(steps.contains("Linked devices"))
    }

    /**
     * Storage is granted before the build so the screen lists statuses at once instead of asking,
     * then the main looper is settled before the grids are read.
     */
    private fun story(): StoryActivity {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(StoryActivity::class.java).setup().get().also { settle() }
    }

    /**
     * Fragment order in the manager follows the tabs: index 0 is the images and 1 the videos.
     */
    private fun StoryActivity.grid(tab: Int, id: Int) = supportFragmentManager.fragments[tab].requireView().findViewById<RecyclerView>(id)

    /**
     * A down and an up at the cell's centre, 50 ms apart, form a tap for the item's click
     * handling. getChildAt counts only laid-out children, so the row must be on screen.
     */
    private fun tap(grid: RecyclerView, row: Int) {
        val cell = grid.getChildAt(row)
        val x = cell.left + cell.width / 2f
        val y = cell.top + cell.height / 2f
        val time = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun storyTabsListStatusesNewestFirstAndTapOpensThem() {
        // The times are 1, 3 and 2 million ms. new.jpg is the newest image and must be row 0,
        // old.jpg comes second, and clip.mp4 is the only entry in the video tab.
        status("old.jpg", 1_000_000)
        val newest = status("new.jpg", 3_000_000)
        val video = status("clip.mp4", 2_000_000)
        val activity = story()

        val images = activity.grid(0, R.id.rvImages)
        assertEquals(2, images.adapter!!.itemCount)
        tap(images, 0)
        val image = shadowOf(activity).nextStartedActivity
        assertEquals(ImageDetailActivity::class.java.name, image.component!!.className)
        assertEquals(newest.absolutePath, image.getStringExtra("image"))

        // Moving to the second page and settling lays out its grid before a row is tapped.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        settle()
        val videos = activity.grid(1, R.id.rvVideos)
        assertEquals(1, videos.adapter!!.itemCount)
        tap(videos, 0)
        assertEquals(video.absolutePath, shadowOf(activity).nextStartedActivity.getStringExtra("videoPath"))
    }

    @Test
    fun noStatusesShowNoData() {
        // No status() call is made, so the folder never exists and the image tab shows its empty
        // text in place of the grid.
        val activity = story()
        val noData = activity.supportFragmentManager.fragments[0].requireView().findViewById<TextView>(R.id.txtNoData)
        assertEquals(View.VISIBLE, noData.visibility)
        assertEquals(View.GONE, activity.grid(0, R.id.rvImages).visibility)
    }

    @Test
    fun deniedStorageAsksAgainOrOffersSettings() {
        // The screen is built without the grant, so creation requests storage. Three denials
        // follow in turn. With a rationale, a snackbar appears and the permission is asked again.
        // Without one, a dialog offers settings, and returning from there with the grant fills
        // both tabs. Refusing the dialog finishes the screen.
        val activity = Robolectric.buildActivity(StoryActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        settle()
        assertEquals(activity.getString(R.string.str_permission_denied),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        // A different request object shows a new request was made after the denial.
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false)
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).click()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Granted there, the tabs appear on return
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // The result code is CANCELED, so the tabs appearing shows the screen checks the grant
        // itself on return.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)

        // The rationale flag is still false, so this denial brings the settings dialog back.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).click()
        assertTrue(activity.isFinishing)
    }

    private fun assertSavedAndShared(activity: Activity, folder: String, type: String) {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.actionSave))
        // single() fails unless saving made exactly one MediaStore insert, and its relative path
        // names the public folder.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(folder, insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        activity.onOptionsItemSelected(RoboMenuItem(R.id.actionShare))
        // Share starts a wrapping intent whose EXTRA_INTENT is the send intent, as a chooser
        // carries it. Its stream URI must come from the app's FileProvider authority.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(type, send.type)
        assertEquals("com.valvifen.whatscanandqrcode.provider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test
    fun imageStatusIsShownSavedAndShared() {
        val file = status("photo.jpg", 1_000_000)
        val activity = Robolectric.buildActivity(ImageDetailActivity::class.java,
            Intent().putExtra("image", file.absolutePath)).setup().get()
        val image = activity.findViewById<ImageView>(R.id.imgImage)
        // Glide decodes on its own threads and hands the image to the main looper
        repeat(100) { if (image.drawable !is BitmapDrawable) { Thread.sleep(20); settle() } }
        assertTrue(image.drawable is BitmapDrawable)
        assertSavedAndShared(activity, "Pictures/WhatScan", "image/jpeg")
    }

    @Test
    fun imageNotYetShownIsNeitherSavedNorShared() {
        // gone.jpg is never written, so no image loads, and neither save nor share may insert or
        // start anything.
        val activity = Robolectric.buildActivity(ImageDetailActivity::class.java,
            Intent().putExtra("image", File(statuses, "gone.jpg").absolutePath)).setup().get()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.actionSave))
        activity.onOptionsItemSelected(RoboMenuItem(R.id.actionShare))
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun videoStatusPlaysAndIsSavedAndSharedAndUpCloses() {
        val file = status("clip.mp4", 1_000_000)
        val activity = Robolectric.buildActivity(VideoDetailActivity::class.java,
            Intent().putExtra("videoPath", file.absolutePath)).setup().get()
        val player = shadowOf(activity.findViewById<VideoView>(R.id.videoView))
        assertEquals(file.absolutePath, player.videoPath)
        // START means the shadow saw start() called after the path was set.
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        assertSavedAndShared(activity, "Movies/WhatScan", "video/mp4")
        // android.R.id.home is the id of the up arrow's menu item.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
