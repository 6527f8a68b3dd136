/*
 * Shows the static activity_how_to_use layout and holds no state or logic.
 */
package com.valvifen.whatscanandqrcode.whatscan

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvifen.whatscanandqrcode.R

/**
 * The steps to link WhatsApp Web and to save statuses.
 */
class HowToUseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_use)
    }
}
