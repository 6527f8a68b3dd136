/*
 * Robolectric tests of the QR part of the app, run against the real activities and fragments. They
 * cover the scanner's bottom navigation and camera permission, and a camera frame or a picked
 * gallery image becoming a stored DBHelper row and a started DisplayInfoActivity. They also cover
 * the detail screens, code generation and saving, and the history list's order, selection and
 * deletion. Each action is followed by settle. Results are read back from the database, from the
 * queue of started intents and from the views themselves.
 */
package com.valvifen.whatscanandqrcode.qrcode

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.MediaStore
import android.util.SparseArray
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.vision.Detector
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * NATIVE graphics gives generated bitmaps real pixels, so decode and PNG compression work.
 * ShadowImagesMedia lets a picked file decode to its real image.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowImagesMedia::class])
class QrCodeTest {
    /**
     * The same application backs DBHelper, the permission grants and the content resolver checked
     * below.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Permissions are granted before the activity is built, so its permission check passes and no
     * request dialog interrupts the test.
     */
    private fun launch(vararg granted: String): QrCodeActivity {
        shadowOf(app).grantPermissions(CAMERA, *granted)
        return Robolectric.buildActivity(QrCodeActivity::class.java).setup().get().also { settle() }
    }

    /**
     * The shown destination lives in the nav host's child fragment manager, and it is the first
     * fragment there.
     */
    private fun QrCodeActivity.current(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0]

    /**
     * Setting selectedItemId navigates just as a tap on the item would. settle lets the fragment
     * transaction finish before current is read.
     */
    private fun QrCodeActivity.open(id: Int): Fragment {
        findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        settle()
        return current()
    }

    /**
     * Pops the next started intent and fails unless it targets DisplayInfoActivity.
     */
    private fun startedDetails(activity: Activity): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DisplayInfoActivity::class.java.name, intent.component!!.className)
        return intent
    }

    /**
     * The literal key must equal the BARCODE_KEY that DisplayInfoActivity reads, or the detail
     * screens built from these intents would show nothing.
     */
    private fun Intent.barcode(): Barcode = getParcelableExtra("barcodeIntentKey")!!

    @Test
    fun bottomNavigationOpensEachScreenAndUpCloses() {
        val activity = launch()
        assertTrue(activity.current() is HomeFragment)
        assertTrue(activity.open(R.id.navigation_dashboard) is GenerateCodeFragment)
        assertTrue(activity.open(R.id.navigation_notifications) is HistoryFragment)
        assertTrue(activity.open(R.id.navigation_gallery) is GalleryFragment)
        // Back on Scan, the new preview has its camera callback
        val home = activity.open(R.id.navigation_home)
        // The count is read from the shadow's fake surface holder. One callback means the rebuilt
        // view registered exactly once.
        assertEquals(1, shadowOf(home.requireView().findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder.callbacks.size)
        // Up goes straight to onOptionsItemSelected, as the action bar would send it.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraFrameWithUrlCodeIsStoredAndOpensDetails() {
        // The activity is driven by hand here, without settle, so the surface and camera steps
        // happen only when the test calls them.
        shadowOf(app).grantPermissions(CAMERA)
        val scanner = Robolectric.buildActivity(QrCodeActivity::class.java).setup()
        val activity = scanner.get()
        val home = activity.current()
        val surface = home.requireView().findViewById<SurfaceView>(R.id.surfaceView)
        assertEquals(View.VISIBLE, surface.visibility)
        val holder = shadowOf(surface).fakeSurfaceHolder
        // Firing surfaceCreated on every registered callback stands in for the system creating the
        // preview surface.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // Reaches into the scanner's camera source for its Camera, so a frame of the exact preview
        // size can be built and fed in.
        val camera = field(field(home, "cameraSource")!!, "camera") as Camera
        val size = camera.parameters.previewSize
        // The frame passes through the same preview callback a real camera frame would take.
        shadowOf(camera).invokePreviewCallback(nv21("https://example.com/a", size.width, size.height))

        val intent = startedDetails(activity)
        assertEquals("https://example.com/a", intent.barcode().url!!.url)
        // data[0] is read as the row just stored, and the URL code is stored with format "url".
        assertEquals("url", DBHelper(app).data[0].qr_format)
        // Back on the scanner, its one detector and surface callback go on
        scanner.pause().resume()
        assertEquals(1, holder.callbacks.size)

        // The intent the scanner started is reused as is, so the detail screen sees the parcelled
        // code end to end.
        val details = Robolectric.buildActivity(DisplayInfoActivity::class.java, intent).setup()
        // A URL code has no Wi-Fi data, so GeneralFragment shows its displayValue.
        assertEquals("https://example.com/a", details.get().findViewById<TextView>(R.id.txtContent).text.toString())
        // Reordered to the front, the open screen shows the next code
        details.newIntent(DisplayInfoActivity.getIntent(app).putExtra("barcodeIntentKey", Barcode().apply { displayValue = "next" }))
        // onNewIntent's fragment replacement is committed later, so the looper must run before the
        // text is read.
        settle()
        assertEquals("next", details.get().findViewById<TextView>(R.id.txtContent).text.toString())
    }

    @Test
    fun deniedCameraClosesScanner() {
        val activity = Robolectric.buildActivity(QrCodeActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // The scanner asks for the camera and nothing else.
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        // Denying the request must make the activity finish.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickedWifiImageIsStoredAndOpensDetails() {
        // Reading external storage is granted too, so the gallery screen can start the pick
        // without first asking.
        val activity = launch(READ_EXTERNAL_STORAGE)
        activity.open(R.id.navigation_gallery).requireView().findViewById<View>(R.id.btnTap).click()
        // The pick is started for a result. That request is what receiveResult answers below.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val file = File(app.cacheDir, "wifi.png")
        // The standard Wi-Fi QR form: S is the ssid, T the security type and P the password.
        file.outputStream().use { qrBitmap("WIFI:S:Home;T:WPA;P:secret;;").compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Answering with a file URI sends the picked image through ShadowImagesMedia, which
        // decodes the real PNG.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()

        assertEquals("Home", startedDetails(activity).barcode().wifi!!.ssid)
        // single() fails if the pick stored no row or more than one.
        val row = DBHelper(app).data.single()
        assertEquals("wifi", row.qr_format)
        assertTrue(row.qr_content.contains("Home"))
    }

    @Test
    fun generateShowsCodeOrAsksForTextAndSavesIntoPictures() {
        // Writing external storage is granted, so the save below runs without a permission
        // request.
        val activity = launch(WRITE_EXTERNAL_STORAGE)
        val fragment = activity.open(R.id.navigation_dashboard)
        val view = fragment.requireView()
        // Two spaces must count as empty: an error appears and no image is set.
        view.findViewById<EditText>(R.id.edtQrText).setText("  ")
        view.findViewById<View>(R.id.btnQrCode).click()
        assertEquals("Please enter text", view.findViewById<TextInputLayout>(R.id.inputQrText).error)
        assertNull(view.findViewById<ImageView>(R.id.imgQr).drawable)

        view.findViewById<EditText>(R.id.edtQrText).setText("hello")
        view.findViewById<View>(R.id.btnQrCode).click()
        // Decoding the shown bitmap proves the image encodes exactly "hello".
        assertEquals("hello", decode((view.findViewById<ImageView>(R.id.imgQr).drawable as BitmapDrawable).bitmap))

        fragment.onOptionsItemSelected(RoboMenuItem(R.id.action_save))
        // single() demands exactly one insert on the content resolver, the save's MediaStore row.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("Pictures/QrCode", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    /**
     * Writes a history row straight through DBHelper, with the code serialised by Gson. Only the
     * "wifi" format gets Wi-Fi data, and its network is always Home, secret, WPA.
     */
    private fun store(db: DBHelper, text: String, format: String, time: Long) {
        val barcode = Barcode().apply { rawValue = text; displayValue = text }
        if (format == "wifi") barcode.wifi = Barcode.WiFi("Home", "secret", Barcode.WiFi.WPA)
        db.insertQRScanResult(text, Gson().toJson(barcode), format, time)
    }

    /**
     * Reads a text view from one visible row of the list.
     */
    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    @Test
    fun historyListsNewestFirstAndTapOpensDetailsWhereWifiConnects() {
        val db = DBHelper(app)
        // One hour old, so its row should read "an hour ago". The URL row is one second old and
        // reads "Just now".
        store(db, "WIFI:S:Home;T:WPA;P:secret;;", "wifi", System.currentTimeMillis() - 60 * 60 * 1000)
        store(db, "https://example.com", "url", System.currentTimeMillis() - 1000)
        val activity = launch()
        val rv = activity.open(R.id.navigation_notifications).requireView().findViewById<RecyclerView>(R.id.rvHistory)
        // The URL row is newer, so it comes first even though it was stored second.
        assertEquals("https://example.com", rv.text(0, R.id.raw_history_tv_content))
        assertEquals("Just now", rv.text(0, R.id.raw_history_tv_time))
        assertEquals("an hour ago", rv.text(1, R.id.raw_history_tv_time))
        assertEquals(R.drawable.ic_connection,
            shadowOf(rv.getChildAt(1).findViewById<ImageView>(R.id.raw_history_iv_image).drawable).createdFromResId)

        // Row 1 is the Wi-Fi entry, and tapping it must start the detail screen with that code.
        rv.getChildAt(1).click()
        val details = Robolectric.buildActivity(DisplayInfoActivity::class.java, startedDetails(activity)).setup().get()
        val info = details.findViewById<TextView>(R.id.txtContent).text.toString()
        // info is the failure message, so a failed check prints the whole text.
        assertTrue(info, info.contains("Network: Home") && info.contains("Password: secret") && info.contains("WPA"))
        details.findViewById<View>(R.id.btnConnect).click()
        val network = app.getSystemService(WifiManager::class.java).configuredNetworks.single()
        // The configured network must carry the SSID and pre-shared key in quotes, as WifiFragment
        // writes them.
        assertEquals("\"Home\"", network.SSID)
        assertEquals("\"secret\"", network.preSharedKey)

        details.findViewById<View>(R.id.btnShare).click()
        // The chooser wraps the real ACTION_SEND in EXTRA_INTENT, so the test unwraps it before
        // checking.
        val send = shadowOf(details).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The share carries the rawValue stored for the code, not the formatted details text.
        assertEquals("WIFI:S:Home;T:WPA;P:secret;;", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun historySelectionDeletesOnlySelectedRowsAndClearAllWaitsForYes() {
        val db = DBHelper(app)
        // All three rows share one timestamp, so the test does not depend on their relative order.
        for (text in listOf("one", "two", "three")) store(db, text, "general", System.currentTimeMillis())
        val activity = launch()
        val fragment = activity.open(R.id.navigation_notifications)
        // A recreated view lists each row once
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        settle()
        val view = fragment.requireView()
        val rv = view.findViewById<RecyclerView>(R.id.rvHistory)
        // Three items means the rebuild did not append the rows a second time.
        assertEquals(3, rv.adapter!!.itemCount)
        // These local helpers run each gesture or menu action and then settle, so every assertion
        // sees the finished result.
        fun delete() = fragment.onOptionsItemSelected(RoboMenuItem(R.id.menu_history_delete)).also { settle() }
        fun press(row: Int) = rv.getChildAt(row).performLongClick().also { settle() }
        fun answer(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).click()

        // A second long press on the only selected row leaves selection, so a tap opens details again
        press(0)
        // The long-pressed row gets this background colour while it is selected.
        assertEquals(0xFF7BA1F1.toInt(), (rv.getChildAt(0).background as ColorDrawable).color)
        press(0)
        rv.getChildAt(0).click()
        startedDetails(activity)

        // In selection a tap selects too, and delete removes only the selected rows
        press(0)
        rv.getChildAt(1).click()
        // A null here proves the tap made no hand-over to details.
        assertNull(shadowOf(activity).nextStartedActivity)
        delete()
        // Rows 0 and 1 were selected, so only the unselected row, "one", is left.
        assertEquals(listOf("one"), db.data.map { it.qr_content })
        assertEquals(1, view.findViewById<RecyclerView>(R.id.rvHistory).adapter!!.itemCount)

        // With nothing selected, delete asks for confirmation before clearing.
        delete()
        // The negative button keeps every row.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, db.data.size)
        delete()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(db.data.isEmpty())
        // Once the list is empty it is hidden, and the empty message is shown instead.
        assertEquals(View.GONE, rv.visibility)
        assertEquals(View.VISIBLE, view.findViewById<TextView>(R.id.txtNoData).visibility)
    }

    @Test
    fun storedTypeIsTheFirstFieldInContactWifiEmailGeoUrlPhoneOrder() {
        val home = launch().current()
        // The private callback is called directly, so no camera frame is needed.
        val detected = HomeFragment::class.java.getDeclaredMethod("onBarcodeDetected", Detector.Detections::class.java)
            .apply { isAccessible = true }
        val types = listOf("contactInfo", "wifi", "email", "geoPoint", "url", "phone", "general")
        // Code i has every field from index i onward. For i equal to 2, it has email, geo, URL and
        // phone but no contact or Wi-Fi, so "email" must win.
        types.forEachIndexed { first, type ->
            val barcode = Barcode().apply {
                displayValue = type
                if (first <= 0) contactInfo = Barcode.ContactInfo("Ann", listOf(), listOf())
                if (first <= 1) wifi = Barcode.WiFi("Home", "secret", Barcode.WiFi.WPA)
                if (first <= 2) email = Barcode.Email("ann@example.com", null, null)
                if (first <= 3) geoPoint = Barcode.GeoPoint(1.0, 2.0)
                if (first <= 4) url = Barcode.UrlBookmark(null, "https://example.com")
                if (first <= 5) phone = Barcode.Phone("123")
            }
            // The detection holds just this one barcode, under key 0.
            detected.invoke(home, Detector.Detections(SparseArray<Barcode>().apply { put(0, barcode) }))
            // data[0] must be the row this detection just stored, whose format is checked against
            // the expected type.
            assertEquals(type, DBHelper(app).data[0].qr_format)
        }
    }
}
