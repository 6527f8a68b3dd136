/*
 * Fills the layout's text with the code's displayValue, taken from the BARCODE_KEY argument. The
 * btnShare button sends that same text as plain text through a system chooser, so what is shared
 * always matches what is shown.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.details.fragments.general

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.button.MaterialButton
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.qrcode.ui.home.HomeFragment.Companion.BARCODE_KEY

/**
 * Shows the content of any code that has no screen of its own.
 */
class GeneralFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_general, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument, barcode or displayValue each falls back to an empty string, so the
        // screen and the share both get "" rather than failing.
        val content = arguments?.getParcelable<Barcode>(BARCODE_KEY)?.displayValue.orEmpty()
        view.findViewById<TextView>(R.id.txtContent).text = content
        view.findViewById<MaterialButton>(R.id.btnShare).setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content)
            // A null title leaves the chooser with its default heading.
            startActivity(Intent.createChooser(intent, null))
        }
    }
}
