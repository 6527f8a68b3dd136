package com.valvifen.whatscanandqrcode.qrcode

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.ShadowImagesMedia
import com.valvifen.whatscanandqrcode.answerPermissions
import com.valvifen.whatscanandqrcode.click
import com.valvifen.whatscanandqrcode.decode
import com.valvifen.whatscanandqrcode.field
import com.valvifen.whatscanandqrcode.nv21
import com.valvifen.whatscanandqrcode.qrBitmap
import com.valvifen.whatscanandqrcode.qrcode.dbhelper.DBHelper
import com.valvifen.whatscanandqrcode.qrcode.ui.details.DisplayInfoActivity
import com.valvifen.whatscanandqrcode.qrcode.ui.gallery.GalleryFragment
import com.valvifen.whatscanandqrcode.qrcode.ui.generatecode.GenerateCodeFragment
import com.valvifen.whatscanandqrcode.qrcode.ui.history.HistoryFragment
import com.valvifen.whatscanandqrcode.qrcode.ui.home.HomeFragment
import com.valvifen.whatscanandqrcode.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowImagesMedia::class])
class QrCodeTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(vararg granted: String): QrCodeActivity {
        shadowOf(app).grantPermissions(CAMERA, *granted)
        return Robolectric.buildActivity(QrCodeActivity::class.java).setup().get().also { settle() }
    }

    private fun QrCodeActivity.current(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0]

    private fun QrCodeActivity.open(id: Int): Fragment {
        findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        settle()
        return current()
    }

    private fun startedDetails(activity: Activity): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DisplayInfoActivity::class.java.name, intent.component!!.className)
        return intent
    }

    private fun Intent.barcode(): Barcode = getParcelableExtra("barcodeIntentKey")!!

    @Test
    fun bottomNavigationOpensEachScreenAndUpCloses() {
        val activity = launch()
        assertTrue(activity.current() is HomeFragment)
        assertTrue(activity.open(R.id.navigation_dashboard) is GenerateCodeFragment)
        assertTrue(activity.open(R.id.navigation_notifications) is HistoryFragment)
        assertTrue(activity.open(R.id.navigation_gallery) is GalleryFragment)
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraFrameWithUrlCodeIsStoredAndOpensDetails() {
        val activity = launch()
        val home = activity.current()
        val surface = home.requireView().findViewById<SurfaceView>(R.id.surfaceView)
        assertEquals(View.VISIBLE, surface.visibility)
        val holder = shadowOf(surface).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val camera = field(field(home, "cameraSource")!!, "camera") as Camera
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(nv21("https://example.com/a", size.width, size.height))

        assertEquals("https://example.com/a", startedDetails(activity).barcode().url!!.url)
        assertEquals("url", DBHelper(app).data[0].qr_format)
    }

    @Test
    fun deniedCameraClosesScanner() {
        val activity = Robolectric.buildActivity(QrCodeActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickedWifiImageIsStoredAndOpensDetails() {
        val activity = launch(READ_EXTERNAL_STORAGE)
        activity.open(R.id.navigation_gallery).requireView().findViewById<View>(R.id.btnTap).click()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val file = File(app.cacheDir, "wifi.png")
        file.outputStream().use { qrBitmap("WIFI:S:Home;T:WPA;P:secret;;").compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()

        assertEquals("Home", startedDetails(activity).barcode().wifi!!.ssid)
        val row = DBHelper(app).data.single()
        assertEquals("wifi", row.qr_format)
        assertTrue(row.qr_content.contains("Home"))
    }

    @Test
    fun generateShowsCodeOrAsksForTextAndSavesIntoPictures() {
        val activity = launch(WRITE_EXTERNAL_STORAGE)
        val fragment = activity.open(R.id.navigation_dashboard)
        val view = fragment.requireView()
        view.findViewById<EditText>(R.id.edtQrText).setText("  ")
        view.findViewById<View>(R.id.btnQrCode).click()
        assertEquals("Please enter text", view.findViewById<TextInputLayout>(R.id.inputQrText).error)
        assertNull(view.findViewById<ImageView>(R.id.imgQr).drawable)

        view.findViewById<EditText>(R.id.edtQrText).setText("hello")
        view.findViewById<View>(R.id.btnQrCode).click()
        assertEquals("hello", decode((view.findViewById<ImageView>(R.id.imgQr).drawable as BitmapDrawable).bitmap))

        fragment.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("Pictures/QrCode", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    private fun store(db: DBHelper, text: String, format: String, time: Long) {
        val barcode = Barcode().apply { rawValue = text; displayValue = text }
        if (format == "wifi") barcode.wifi = Barcode.WiFi("Home", "secret", Barcode.WiFi.WPA)
        db.insertQRScanResult(text, Gson().toJson(barcode), format, time)
    }

    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    @Test
    fun historyListsNewestFirstAndTapOpensDetailsWhereWifiConnects() {
        val db = DBHelper(app)
        store(db, "WIFI:S:Home;T:WPA;P:secret;;", "wifi", System.currentTimeMillis() - 60 * 60 * 1000)
        store(db, "https://example.com", "url", System.currentTimeMillis() - 1000)
        val activity = launch()
        val rv = activity.open(R.id.navigation_notifications).requireView().findViewById<RecyclerView>(R.id.rvHistory)
        assertEquals("https://example.com", rv.text(0, R.id.raw_history_tv_content))
        assertEquals("Just now", rv.text(0, R.id.raw_history_tv_time))
        assertEquals("an hour ago", rv.text(1, R.id.raw_history_tv_time))
        assertEquals(R.drawable.ic_connection,
            shadowOf(rv.getChildAt(1).findViewById<ImageView>(R.id.raw_history_iv_image).drawable).createdFromResId)

        rv.getChildAt(1).click()
        val details = Robolectric.buildActivity(DisplayInfoActivity::class.java, startedDetails(activity)).setup().get()
        val info = details.findViewById<TextView>(R.id.txtContent).text.toString()
        assertTrue(info, info.contains("Network: Home") && info.contains("Password: secret") && info.contains("WPA"))
        details.findViewById<View>(R.id.btnConnect).click()
        val network = app.getSystemService(WifiManager::class.java).configuredNetworks.single()
        assertEquals("\"Home\"", network.SSID)
        assertEquals("\"secret\"", network.preSharedKey)
    }
}
