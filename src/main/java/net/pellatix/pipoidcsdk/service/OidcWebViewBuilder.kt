/*
 * Builds a WebView that shows an OIDC login page and decides what happens to the URLs it navigates
 * to. createWebView creates and configures the view, attaches the page client, the Chrome client
 * and a JavaScript analytics bridge, then loads the start URL. Navigations the WebView asks about
 * go through handleLoginWebViewUrlLoading. It passes an id_token from the redirect fragment to the
 * success callback, or hands Facebook, Google and inbox links to native activities. Pop-up windows
 * open in an external app, and load errors while offline reach the error callback.
 */
package net.pellatix.pipoidcsdk.service

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import net.pellatix.pipoidcsdk.FacebookLoginActivity
import net.pellatix.pipoidcsdk.GoogleLoginActivity
import net.pellatix.pipoidcsdk.PipOidc.LOG_TAG
import net.pellatix.pipoidcsdk.R
import net.pellatix.pipoidcsdk.isOnline
import java.net.URL

/**
 * Both analytics collaborators are nullable; when absent, the JavaScript bridge gets a null
 * delegate and no login-type event is published.
 */
class OidcWebViewBuilder(
    private val analyticsDelegate: AnalyticsDelegate?,
    private val analyticsService: AnalyticsService?,
    private val baseUrl: String,
    private val clientId: String) {

    fun createWebView(
        activity: Activity,
        loginSuccessCallback: (String) -> Unit,
        loginErrorCallback: (Throwable) -> Unit,
        url: URL
    ): WebView {
        // If building the view with the Activity context throws, the application context is used
        // so that login can still be shown.
        val webView: WebView = try {
            WebView(activity)
        } catch (exception: Exception) {
            Log.e(LOG_TAG, "Error creating login webview, fallback to app context webview", exception)
            WebView(activity.applicationContext)
        }
        with(webView) {
            settings.javaScriptEnabled = true
            // Without multiple-window support the WebView never calls onCreateWindow, so links
            // that open new windows would not be sent to an external app.
            settings.setSupportMultipleWindows(true)
            webViewClient = initLoginWebViewClient(activity, loginSuccessCallback, loginErrorCallback)
            webChromeClient = initChromeWebViewClient(loginErrorCallback)
            // Page script can reach this bridge under the global name MobileAnalytics.
            addJavascriptInterface(
                JavaScriptAnalyticsInterface(
                    activity,
                    analyticsDelegate
                ), "MobileAnalytics")
            // The URL loads only after both clients are set, so redirects from the first page load
            // are already intercepted.
            loadUrl(url.toString())
        }
        return webView
    }

    private fun initLoginWebViewClient(
        activity: Activity,
        loginSuccessCallback: (String) -> Unit,
        loginErrorCallback: (Throwable) -> Unit
    ) = object : WebViewClient() {
        // A null request returns false, which lets the WebView load the URL itself.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return request?.let {
                handleLoginWebViewUrlLoading(activity,
                    loginSuccessCallback, it.url.toString(), clientId)
            } ?: false
        }
        // This is the older string-based overload; it applies the same routing so that older
        // platform versions behave the same way.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) =
            handleLoginWebViewUrlLoading(activity,
                loginSuccessCallback, url, clientId)

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Other load errors leave the page as it is; the error callback fires only when the
            // device reports no connectivity.
            if (!view?.context.isOnline()) {
                loginErrorCallback.invoke(NoInternetException("No internet connection"))
            }
        }
    }

    private fun initChromeWebViewClient(loginErrorCallback: (Throwable) -> Unit) =
        object : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            try {
                // The hit-test extra holds the link the user tapped, which is then handed to any
                // app that handles ACTION_VIEW.
                val href = view?.hitTestResult?.extra
                val context = view?.context
                val externalWebViewIntent = Intent(Intent.ACTION_VIEW)
                externalWebViewIntent.data = Uri.parse(href)
                context?.startActivity(externalWebViewIntent)
            } catch (exception: Exception) {
                Log.e(LOG_TAG, "error in opening external url out of the loginWebview: $exception")
                loginErrorCallback.invoke(IllegalStateException("error in opening external url out of the loginWebview: $exception"))
            }
            // Returning false tells the WebView that no child window was created, so the link
            // opens only outside the login view.
            return false
        }
    }

    private fun handleLoginWebViewUrlLoading(
        activity: Activity,
        loginSuccessCallback: (String) -> Unit,
        url: String?,
        clientId: String
    ): Boolean {
        if (url != null) {
            Log.d(LOG_TAG, "Intercepted url: $url")
            // For example, a redirect of the form redirectUri#id_token=abc&state=x is split on
            // "&", and the part containing id_token becomes "abc". Returning true stops the
            // WebView from loading the redirect target.
            if (url.startsWith(AuthorizeUrlBuilder.getRedirectUri(baseUrl)) && url.contains("id_token=")) {
                val uri = Uri.parse(url)
                val fragment = uri.fragment
                val idToken = fragment?.split("&")?.first { it.contains(ID_TOKEN) }?.removePrefix("id_token=")
                idToken?.let { loginSuccessCallback.invoke(it) }

                // The cookies stored for the redirect URL are passed to analytics as the user
                // session.
                val userSession = CookieManager.getInstance().getCookie(url)
                analyticsService?.publishLoginTypeEvent(userSession, clientId)

                return true
            } else if (url.contains(FACEBOOK_OAUTH_URL)) {
                return startFacebookLoginActivity(activity)
            } else if (url.contains(GOOGLE_OAUTH_URL)) {
                return startGoogleLoginActivity(activity)
            } else if (url == INBOX_URL) {
                return startInboxActivity(activity)
            }
        }
        return false
    }

    private fun startFacebookLoginActivity(activity: Activity): Boolean {
        return try {
            val intent = Intent(activity, FacebookLoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            // The result comes back to the activity's onActivityResult under this request code,
            // and the login screen stays out of the recents list.
            activity.startActivityForResult(intent, 1462)
            true
        } catch (e: ActivityNotFoundException) {
            // Returning false lets the WebView load the OAuth page itself.
            false
        }
    }

    private fun startGoogleLoginActivity(activity: Activity): Boolean {
        return try {
            activity.startActivityForResult(
                Intent(activity, GoogleLoginActivity::class.java),
                7564
            )
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Opens the default email app in a new task; if no app resolves, a chooser of mail clients is
     * tried instead.
     */
    private fun startInboxActivity(activity: Activity): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_APP_EMAIL)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            showEmailClientChooser(activity)
        }
    }

    /**
     * Returns false when no client handles mailto: or any step throws, so the WebView falls back
     * to loading the inbox URL.
     */
    private fun showEmailClientChooser(activity: Activity): Boolean {
        var availableEmailClients: MutableList<ResolveInfo>? = null
        return try {
            val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"))
            val pm: PackageManager = activity.packageManager
            availableEmailClients = pm.queryIntentActivities(emailIntent, 0)
            if (availableEmailClients.size > 0) {
                val launchFirstEmailClient = pm.getLaunchIntentForPackage(
                    availableEmailClients[0].activityInfo.packageName
                )
                val chooser = Intent.createChooser(
                    launchFirstEmailClient,
                    activity.getString(R.string.pip_oidc_email_chooser)
                )
                // The remaining email clients are offered as extra choices next to the first one
                val extraIntents = mutableListOf<LabeledIntent>()
                // Index 0 is already the chooser's main target. With three clients, for example,
                // indices 1 and 2 become two labeled intents.
                for (i in 1 until availableEmailClients.size) {
                    val packageName = availableEmailClients[i].activityInfo.packageName
                    val launchIntent = pm.getLaunchIntentForPackage(packageName)
                    val resolveInfo = availableEmailClients[i]
                    extraIntents.add(LabeledIntent(launchIntent, packageName,
                        resolveInfo.loadLabel(pm), resolveInfo.icon))
                }

                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
                activity.startActivity(chooser)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * These are the URL patterns that handleLoginWebViewUrlLoading checks against every
     * intercepted URL.
     */
    companion object {
        const val INBOX_URL = "mail://inbox"
        const val ID_TOKEN = "id_token"
        const val FACEBOOK_OAUTH_URL = "https://www.facebook.com/v3.2/dialog/oauth?client_id="
        const val GOOGLE_OAUTH_URL = "https://accounts.google.com/o/oauth2"
    }
}
