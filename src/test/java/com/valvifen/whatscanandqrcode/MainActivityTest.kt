/*
 * Robolectric tests of the app's home flow: the splash handing over to MainActivity, each home
 * card starting its screen or page, the exit dialog on back, and the in-app update path. The
 * update path is driven by a FakeAppUpdateManager put into MainActivity by reflection. JUnit
 * creates a new test instance for each method, so controller builds a fresh MainActivity for every
 * test. Results are read from the shadow's queue of started intents, dialog views and the
 * finishing flag.
 */
package com.valvifen.whatscanandqrcode

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.valvifen.whatscanandqrcode.qrcode.QrCodeActivity
import com.valvifen.whatscanandqrcode.whatscan.HowToUseActivity
import com.valvifen.whatscanandqrcode.whatscan.WhatsWebActivity
import com.valvifen.whatscanandqrcode.whatscan.storysaver.StoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built but not started, so each test decides how far to drive the lifecycle, for example
     * setup() or pause().resume().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @Test
    fun splashHandsOverToMainWhenNoAdLoads() {
        // Confirms Robolectric created the manifest's application class, so anything it sets up is
        // in place.
        assertTrue(RuntimeEnvironment.getApplication() is WhatScanApplication)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // settle runs the splash's posted work before the test reads the started intent.
        settle()
        // nextStartedActivity pops the oldest started intent. Exactly MainActivity must come
        // first.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun homeCardsOpenTheirScreens() {
        val main = controller.setup().get()
        val screens = mapOf(
            R.id.btnQrScan to QrCodeActivity::class.java, R.id.btnWhatScan to WhatsWebActivity::class.java,
            R.id.btnStory to StoryActivity::class.java, R.id.btnHowToUse to HowToUseActivity::class.java
        )
        // Every click queues an intent, and each is popped right after its click. The order in the
        // map is therefore the order checked.
        for ((card, screen) in screens) {
            main.findViewById<View>(card).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        val pages = mapOf(
            R.id.btnPrivacy to "http://privacy.example/privacy-policy.html",
            R.id.btnRate to "https://play.google.com/store/apps/details?id=com.valvifen.whatscanandqrcode"
        )
        // External pages open as ACTION_VIEW intents with the exact page address as data.
        for ((card, page) in pages) {
            main.findViewById<View>(card).performClick()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(page, intent.dataString)
        }
    }

    @Test
    fun backAsksBeforeExitingWithNoAdBoundWhileNoneLoaded() {
        val main = controller.setup().get()
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        // Zero children in the banner container means no ad view was added to the dialog.
        assertEquals(0, dialog.findViewById<ViewGroup>(R.id.native_banner_ad_container).childCount)
        // No must close the dialog and leave the activity running.
        dialog.findViewById<View>(R.id.btnNo).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)

        // A second back shows a new dialog, and its Yes button ends the activity.
        main.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnYes).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun downloadedUpdateOffersRestartThatInstallsIt() {
        val main = controller.setup().get()
        // settle lets the real update check, started with the activity, finish before the
        // assertion.
        settle()
        // No store here: the real check offers nothing
        assertNull(main.findViewById(com.google.android.material.R.id.snackbar_action))

        // FakeAppUpdateManager from Play Core's testing package replaces the real manager through
        // the private appUpdateManager field. checkForUpdate is then called directly.
        val updates = FakeAppUpdateManager(main)
        MainActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(main, updates)
        // The argument is the version code the fake reports as available.
        updates.setUpdateAvailable(2)
        MainActivity::class.java.getDeclaredMethod("checkForUpdate").apply { isAccessible = true }.invoke(main)
        settle()
        // A visible confirmation dialog means checkForUpdate started an update flow on the fake.
        assertTrue(updates.isConfirmationDialogVisible)
        // The user accepting, the download starting and the download completing move the fake
        // through those states in that order.
        updates.userAcceptsUpdate()
        updates.downloadStarts()
        updates.downloadCompletes()
        // Pausing and resuming lets the activity react to the finished download when it comes back
        // to the front.
        controller.pause().resume()
        settle()

        main.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The install splash becomes visible only once completeUpdate is called, so the snackbar
        // action must make that call.
        assertTrue(updates.isInstallSplashScreenVisible)
    }
}
