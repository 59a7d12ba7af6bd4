/*
 * Opens a URL under a title, either in this app's own web view screen or in an outside app.
 * openWebActivity puts the URL and title into intent extras, and onCreate reads them back. Both
 * launchers do nothing when given a null activity.
 */
package com.velrotor.reader.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

/**
 * A screen with a web view that loads the given URL under the given title.
 */
class WebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title extra leaves the title null.
        title = intent.getStringExtra(TITLE)
        // A missing URL extra loads an empty string.
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra(URL) ?: "") })
    }

    companion object {
        private const val URL = "web.url"
        private const val TITLE = "web.title"

        fun openWebActivity(activity: Activity?, url: String, title: String) {
            activity?.startActivity(Intent(activity, WebActivity::class.java).putExtra(URL, url).putExtra(TITLE, title))
        }

        fun startExternalBrowser(activity: Activity?, url: String) {
            // Starts whatever app handles ACTION_VIEW for the URL.
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
