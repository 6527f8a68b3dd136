/*
 * Walks the app's screens the way a user starting it would. The test begins with the launcher
 * intent and builds each activity through its full start. It runs the main looper for two seconds
 * so delayed hand-overs can happen. It then saves the drawn window as a PNG. The loop follows each
 * screen's next started activity and stops at the first screen that starts none.
 */
package com.valvifen.whatscanandqrcode

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android would, with Robolectric as the host: the manifest's LAUNCHER
 * activity, then each activity it hands over to. Saves a screenshot of every screen under
 * target/screens/. Run by name: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // The launch intent comes from the manifest, so the walk starts from whichever activity is
        // declared as the launcher.
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() runs create, start, resume and makes the window visible, so the views are
            // laid out before the screenshot.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            println("Screen: ${type.simpleName}")
            screenshot(activity, File("target/screens/${type.simpleName}.png"))
            // This pops the oldest activity that this screen started. null ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    /**
     * NATIVE graphics mode makes draw put real pixels into the bitmap, so the PNG shows the screen
     * rather than a blank.
     */
    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // The decor view must already have a non-zero size, or createBitmap throws.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
