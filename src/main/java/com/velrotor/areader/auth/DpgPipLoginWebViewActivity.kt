/*
 * Hosts the PipOidc login web view and returns its outcome to the caller. On success the ID token
 * goes back under the "pip_idtoken" extra with RESULT_OK. On an error, the back button or the home
 * arrow, the activity finishes without a token. Social sign-in results that arrive in
 * onActivityResult are passed to the same web view.
 */
package com.velrotor.areader.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.velrotor.reader.template.R

import net.pellatix.pipoidcsdk.PipOidc

class DpgPipLoginWebViewActivity : AppCompatActivity() {
    private lateinit var loginWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before getLoginWebView so the SDK already has its client id and base URL when it
        // builds the view.
        setupPipSdk()
        setContentView(R.layout.pip_login_webview_activity)
        loginWebView =
            PipOidc.getLoginWebView(
                this,
                ::onLoginSuccess,
                ::onLoginError,
            )

        val frameLayout = findViewById<FrameLayout>(R.id.pip_framelayout)
        // The SDK's web view is created in code and placed into the layout's container, not
        // declared in XML.
        frameLayout.addView(loginWebView)

        findViewById<View>(R.id.pip_back_button).setOnClickListener { finish() }
    }


    /**
     * Facebook and Google sign-in, started from the login web view, report back here.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // loginWebView is assigned in onCreate, so it is set before any result can reach this
        // method.
        PipOidc.handleSocialLoginCallback(loginWebView, requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow finishes the activity just like the back button, leaving the
        // default cancelled result.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setupPipSdk() {
        PipOidc.init {
            clientId = resources.getString(R.string.pip_client_id)
            baseUrl = resources.getString(R.string.pip_base_url)
        }
    }

    fun onLoginSuccess(idToken: String) {
        val intent = Intent()
        // The extra key must match the one DpgLoginFragment reads in onActivityResult.
        intent.putExtra("pip_idtoken", idToken)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun onLoginError(error: Throwable) {
        Log.d("DPGLoginFragment", "errormessage: ${error.localizedMessage}" )
        // The caller gets RESULT_CANCELED with no data, which DpgLoginFragment ignores; the error
        // is only logged.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
