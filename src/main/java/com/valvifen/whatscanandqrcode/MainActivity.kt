/*
 * Hosts the app's home screen, where each card opens a feature screen or an external page, while a
 * banner ad, a native banner ad and a flexible in-app update run alongside. The update check
 * starts in onCreate. The download-finished state reaches showUpdateSnackBar either through
 * onStateUpdate, since this activity is the install listener, or through the recheck in onResume,
 * and the snackbar's restart action calls completeUpdate. The native banner ad is loaded up front
 * but only drawn when back is pressed, inside an exit dialog that asks before finishing. onDestroy
 * releases both ads and drops the update listener added in onCreate.
 */
package com.valvifen.whatscanandqrcode

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeBannerAd
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.valvifen.whatscanandqrcode.qrcode.QrCodeActivity
import com.valvifen.whatscanandqrcode.whatscan.HowToUseActivity
import com.valvifen.whatscanandqrcode.whatscan.WhatsWebActivity
import com.valvifen.whatscanandqrcode.whatscan.storysaver.StoryActivity

class MainActivity : AppCompatActivity(), InstallStateUpdatedListener {

    /**
     * Created and registered in onCreate, so onResume, the snackbar action and onDestroy all rely
     * on onCreate having run first.
     */
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Nullable so the cleanup in onDestroy can use safe calls.
     */
    private var bannerAdView: AdView? = null
    /**
     * Loaded in onCreate but only bound to views in the exit dialog built by onBackPressed.
     */
    private var nativeBannerAd: NativeBannerAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bannerAdView = AdView(this, getString(R.string.banner_id), AdSize.BANNER_HEIGHT_50)
        // The lookup is null-safe, so a layout without this container just leaves the banner
        // unattached while loadAd still runs.
        var rlContainer = findViewById<RelativeLayout>(R.id.bannerAdContainer)
        rlContainer?.addView(bannerAdView)
        bannerAdView?.loadAd()


        nativeBannerAd = NativeBannerAd(this, getString(R.string.nativema_id))
        // Loading here gives the ad time to arrive before the user presses back, and the exit
        // dialog checks isAdLoaded before drawing it.
        nativeBannerAd?.loadAd()

        appUpdateManager = AppUpdateManagerFactory.create(this)
        // Registered before checkForUpdate starts a flow, so progress from a download started in
        // this session reaches onStateUpdate.
        appUpdateManager.registerListener(this)
        checkForUpdate()

        findViewById<CardView>(R.id.btnQrScan).setOnClickListener {
            startActivity(Intent(this, QrCodeActivity::class.java))
        }
        findViewById<CardView>(R.id.btnWhatScan).setOnClickListener {
            startActivity(Intent(this, WhatsWebActivity::class.java))
        }
        findViewById<CardView>(R.id.btnStory).setOnClickListener {
            startActivity(Intent(this, StoryActivity::class.java))
        }
        // Both link cards hand a URI to whichever installed app handles ACTION_VIEW, such as a
        // browser or the store app.
        findViewById<CardView>(R.id.btnPrivacy).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("http://privacy.example/privacy-policy.html")
            startActivity(intent)
        }

        findViewById<CardView>(R.id.btnRate).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.valvifen.whatscanandqrcode")
            startActivity(intent)

        }

        findViewById<CardView>(R.id.btnHowToUse).setOnClickListener {
            startActivity(Intent(this, HowToUseActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()

        // Rechecks on every return to the screen, so a flexible update that finished downloading
        // while the earlier snackbar was gone gets its restart prompt again.
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateSnackBar()
                }
            }
    }

    // Starts a flexible in-app update when one is available
    private fun checkForUpdate() {
        // Both conditions must hold: an update is published and the flexible type is allowed. The
        // flexible flow downloads in the background while the app stays usable.
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                ) {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        this,
                        REQUEST_CODE_FLEXI_UPDATE
                    )
                }
            }
    }

    /**
     * Only the DOWNLOADED status is acted on. Other progress states and a null state are ignored.
     */
    override fun onStateUpdate(installState: InstallState?) {
        if (installState != null && installState.installStatus() == InstallStatus.DOWNLOADED)
            showUpdateSnackBar()
    }

    private fun showUpdateSnackBar() {
        // Any view in the layout works as the anchor, since Snackbar looks up a suitable parent
        // from it. LENGTH_INDEFINITE keeps the prompt up until the restart action is taken or it
        // is dismissed.
        Snackbar.make(findViewById<CardView>(R.id.btnQrScan), R.string.restart_to_update, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.action_restart) { appUpdateManager.completeUpdate() }
            .show()
    }

    override fun onDestroy() {
        bannerAdView?.destroy()
        nativeBannerAd?.unregisterView()
        nativeBannerAd?.destroy()
        super.onDestroy()
        appUpdateManager.unregisterListener(this)
    }

    override fun onBackPressed() {

        // Each back press binds the same ad to a fresh dialog, so the earlier view registration is
        // dropped first.
        nativeBannerAd?.unregisterView()
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches do not close the dialog, so it only closes through the
        // Yes and No buttons.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_exit)

        val btnYes: MaterialTextView = dialog.findViewById(R.id.btnYes)
        val btnNo: MaterialTextView = dialog.findViewById(R.id.btnNo)
        val nativeAdContainer: NativeAdLayout = dialog.findViewById(R.id.native_banner_ad_container)

        // Ad views are built only once the ad has loaded. Otherwise the dialog shows just its
        // buttons around an empty container.
        if (nativeBannerAd?.isAdLoaded!!) {

            // Inflated without attaching, so the container's layout params apply but the view is
            // added explicitly on the next line.
            val adView: LinearLayout = LayoutInflater.from(this).inflate(R.layout.native_banner_ad_layout, nativeAdContainer, false) as LinearLayout
            nativeAdContainer.addView(adView)

            val adOptionsView = AdOptionsView(this, nativeBannerAd, nativeAdContainer)
            val adChoicesContainer: RelativeLayout = adView.findViewById(R.id.ad_choices_container)
            // Cleared first so the container holds exactly one options view, inserted at index 0.
            adChoicesContainer.removeAllViews()
            adChoicesContainer.addView(adOptionsView, 0)
            val nativeAdTitle: TextView = adView.findViewById(R.id.native_ad_title)
            val nativeAdSocialContext: TextView = adView.findViewById(R.id.native_ad_social_context)
            val sponsoredLabel: TextView = adView.findViewById(R.id.native_ad_sponsored_label)
            val nativeAdIconView: MediaView = adView.findViewById(R.id.native_icon_view)
            val nativeAdCallToAction: Button = adView.findViewById(R.id.native_ad_call_to_action)

            nativeAdCallToAction.text = nativeBannerAd?.getAdCallToAction()
            // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
            // shift when there is no call to action.
            nativeAdCallToAction.visibility =
                if (nativeBannerAd?.hasCallToAction()!!) View.VISIBLE else View.INVISIBLE
            nativeAdTitle.text = nativeBannerAd?.getAdvertiserName()
            nativeAdSocialContext.text = nativeBannerAd?.getAdSocialContext()
            sponsoredLabel.text = nativeBannerAd?.getSponsoredTranslation()
            // Only the title and the call-to-action button respond to taps. The icon is passed
            // separately as the media view.
            val clickableViews: MutableList<View> = ArrayList<View>()
            clickableViews.add(nativeAdTitle)
            clickableViews.add(nativeAdCallToAction)
            nativeBannerAd?.registerViewForInteraction(adView, nativeAdIconView, clickableViews)

        }

        // Yes closes the dialog before finishing, so the window is not left attached to a finished
        // activity.
        btnYes.setOnClickListener {
            dialog.dismiss()
            finish()
        }

        btnNo.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        val width = WindowManager.LayoutParams.MATCH_PARENT
        val height = WindowManager.LayoutParams.WRAP_CONTENT
        // Stretches the dialog to the full screen width, with its height fitted to the content.
        dialog.window!!.setLayout(width, height)
    }

    companion object {
        /**
         * Passed to startUpdateFlowForResult to tag the result that the update flow returns to
         * this activity.
         */
        private const val REQUEST_CODE_FLEXI_UPDATE = 17362
    }
}
