/*
 * Shows the detail screen for one scanned code. The activity binds itself to
 * DisplayInfoPresenterImpl and hands it the Barcode stored under BARCODE_KEY. The presenter
 * answers through launchFragment with the fragment that fits the code. launchFragment passes the
 * same Barcode on as that fragment's argument and swaps it into R.id.container. The same path runs
 * again from onNewIntent, so a later code replaces the one on screen.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.qrcode.ui.home.HomeFragment.Companion.BARCODE_KEY

/**
 * Shows a scanned code in the fragment that suits its content.
 */
class DisplayInfoActivity : AppCompatActivity(), DisplayInfoView {
    /**
     * Created with the activity, so each instance has its own presenter and binding.
     */
    private val presenter: DisplayInfoPresenter = DisplayInfoPresenterImpl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_info)
        // bind must come before detectFragment. While no view is bound, the presenter builds a
        // fragment and drops it, and the screen stays empty.
        presenter.bind(this)
        presenter.detectFragment(intent.getParcelableExtra(BARCODE_KEY))
    }

    // Started with REORDER_TO_FRONT, so an open instance receives each later code here
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, such as after recreation, see the newest code
        // rather than the first one.
        setIntent(intent)
        presenter.detectFragment(intent.getParcelableExtra(BARCODE_KEY))
    }

    override fun launchFragment(fragment: Fragment, barcode: Barcode?) {
        fragment.arguments = Bundle().apply { putParcelable(BARCODE_KEY, barcode) }
        // replace keeps a single fragment in the container. commit runs later, on the main looper,
        // not at once.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun onDestroy() {
        // Unbinding before super drops the presenter's reference, so it cannot call launchFragment
        // on a destroyed activity.
        presenter.unbind()
        super.onDestroy()
    }

    companion object {
        fun getIntent(context: Context): Intent = Intent(context, DisplayInfoActivity::class.java)
    }
}
