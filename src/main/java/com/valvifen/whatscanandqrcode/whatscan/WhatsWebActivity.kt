/*
 * Builds a WebView in code as the whole content view, configures it, and loads WHATS_WEB_URL once,
 * in onCreate. No WebView state is saved, so a recreated activity loads the page from the start.
 */
package com.valvifen.whatscanandqrcode.whatscan

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * WhatsApp Web in a WebView, so this device can be linked to a phone's WhatsApp.
 */
class WhatsWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        // JavaScript and DOM storage are both off by default in a WebView, so they are enabled
        // before the page loads.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The site offers its linking code only to desktop browsers
        webView.settings.userAgentString = DESKTOP_USER_AGENT
        // Keeps the site's own redirects inside this WebView
        webView.webViewClient = WebViewClient()
        // Loading comes after every setting, so the first request already carries the desktop user
        // agent.
        webView.loadUrl(WHATS_WEB_URL)
    }

    companion object {
        const val WHATS_WEB_URL = "https://web.whatsapp.com"
        const val DESKTOP_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    }
}
