/*
 * Hosts an Images tab and a Videos tab in a ViewPager, building them only after storage write
 * access is confirmed. onCreate sets up the toolbar and banner ad and then calls checkPermission.
 * When access is still missing, onRequestPermissionsResult either builds the tabs, asks again, or
 * sends the user to this app's settings page. The return from settings comes back through
 * onActivityResult, which calls checkPermission again. ViewPagerAdapter holds the fragments and
 * their titles in two parallel lists, filled in tab order.
 */
package com.valvifen.whatscanandqrcode.whatscan.storysaver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.qrcode.utils.PERMISSION_REQUEST_CODE
import com.valvifen.whatscanandqrcode.qrcode.utils.checkPermissions
import com.valvifen.whatscanandqrcode.whatscan.storysaver.fragments.ImagesFragment
import com.valvifen.whatscanandqrcode.whatscan.storysaver.fragments.VideosFragment

class StoryActivity : AppCompatActivity() {

    private var sectionsPagerAdapter: ViewPagerAdapter? = null

    /////banner ad
    private var bannerAdView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story)

        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.story_saver)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        bannerAdView = AdView(
            this,
            getString(R.string.banner_id), AdSize.BANNER_HEIGHT_50
        )

        bannerAdView?.also {
            findViewById<RelativeLayout>(R.id.bannerAdContainer)?.addView(it)
            it.loadAd()
        }

        // The tabs are built only once storage access is available. Otherwise they appear from
        // onRequestPermissionsResult, or from onActivityResult on return from settings.
        checkPermission()

    }

    /**
     * The tabs are built here only when checkPermissions returns true; below Android M (API 23)
     * there are no runtime permissions, so they are built straight away.
     */
    private fun checkPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            ) {
                val viewPager = findViewById<ViewPager>(R.id.viewPager)
                setupViewPager(viewPager)

            }
        } else {
            val viewPager = findViewById<ViewPager>(R.id.viewPager)
            setupViewPager(viewPager)
        }

    }

    /**
     * Each call creates a new adapter with new fragment instances and replaces the pager's
     * adapter, so calling it again rebuilds both tabs.
     */
    private fun setupViewPager(viewPager: ViewPager) {

        val fragmentManager = supportFragmentManager
        sectionsPagerAdapter = ViewPagerAdapter(fragmentManager)
        sectionsPagerAdapter?.addFragment(ImagesFragment(), "Images")
        sectionsPagerAdapter?.addFragment(VideosFragment(), "Videos")
        viewPager.adapter = sectionsPagerAdapter

        val tabs = findViewById<TabLayout>(R.id.tabLayout)
        // setupWithViewPager takes the tab labels from getPageTitle, here "Images" and "Videos".
        tabs.setupWithViewPager(viewPager)

    }

    /**
     * Index i in mFragmentList and index i in mFragmentTitleList describe the same page.
     * addFragment keeps both lists the same length, so getItem and getPageTitle can use one
     * position for both. The order of addFragment calls is the tab order.
     */
    class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            // Only PERMISSION_REQUEST_CODE is handled; results for any other code are ignored.
            PERMISSION_REQUEST_CODE -> {
                //check if the first permission is granted
                if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    val viewPager = findViewById<ViewPager>(R.id.viewPager)
                    setupViewPager(viewPager)

                } else {

                    // True after a plain denial, so access is requested again and a snackbar
                    // explains why. False after the user chose not to be asked again, which leads
                    // to the settings dialog.
                    if (shouldShowRequestPermissionRationale(permissions[0])) {
                        checkPermission()
                        val view = findViewById<ViewPager>(R.id.viewPager)
                        Snackbar.make(view,
                                getString(R.string.str_permission_denied),
                                Snackbar.LENGTH_LONG).show()
                    } else {
                        // The dialog cannot be cancelled, so the user must choose Settings, which
                        // opens the app's settings page, or Cancel, which closes this screen.
                        AlertDialog.Builder(this)
                            .setTitle("Permissions Required")
                            .setMessage("You have forcefully denied some of the required permissions " +
                                    "for this action. Please open settings, go to permissions and allow them.")
                            .setPositiveButton("Settings") { _, _ ->
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                // A "package" URI with this app's name opens its own details page
                                // in system settings.
                                val uri = Uri.fromParts("package", packageName, null)
                                intent.data = uri
                                // REQUEST_SETTING lets onActivityResult recognise the return from
                                // settings.
                                startActivityForResult(intent, REQUEST_SETTING)
                            }
                            .setNegativeButton("Cancel") { dialogInterface, _ ->
                                dialogInterface.dismiss()
                                finish()
                            }
                            .setCancelable(false)
                            .create()
                            .show()
                    }
                }
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Settings always answers cancelled, so the permission itself is checked again
        if (requestCode == REQUEST_SETTING) checkPermission()
    }

    override fun onDestroy() {
        bannerAdView?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The up arrow acts like back; super is still called, and its result is returned for every
        // item.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Compared only in onActivityResult, to tell the return from the settings page apart from
         * other results.
         */
        const val REQUEST_SETTING = 2
    }
}
