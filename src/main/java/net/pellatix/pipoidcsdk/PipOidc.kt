/*
 * Serves as the single entry point of the SDK. init validates a client id and base URL, stores
 * them, and builds the analytics service, web view builder, REST client and social callback URL
 * builder that later calls delegate to. Login calls build an authorize URL from the stored values
 * plus an optional token and extra query parameters. That URL is either handed to a login WebView
 * or sent through the REST client with no UI. Social sign-in results are routed by request code
 * and turned into callback URLs loaded into the same WebView, and the state-using methods first
 * check that init ran.
 */
package net.pellatix.pipoidcsdk

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.WebView
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap
import net.pellatix.pipoidcsdk.client.LoginResult
import net.pellatix.pipoidcsdk.client.OidcRestClient
import net.pellatix.pipoidcsdk.client.VerifyResult
import net.pellatix.pipoidcsdk.deeplink.ContinuePasswordResetDeepLinkResult
import net.pellatix.pipoidcsdk.deeplink.DeepLinkHandler
import net.pellatix.pipoidcsdk.deeplink.VerifyEmailDeepLinkResult
import net.pellatix.pipoidcsdk.service.AnalyticsDelegate
import net.pellatix.pipoidcsdk.service.AnalyticsService
import net.pellatix.pipoidcsdk.service.AuthorizeUrlBuilder
import net.pellatix.pipoidcsdk.service.OidcWebViewBuilder
import net.pellatix.pipoidcsdk.service.SocialCallbackUrlBuilder
import net.pellatix.pipoidcsdk.tv.PipOidcTvLoginActivity

object PipOidc {

    const val LOG_TAG = "PIPOIDC_MODULE"
    /**
     * Set only by init; reading any of these lateinit fields before init has assigned them throws,
     * which is why the public methods call checkInitWasCalledOrThrowException first.
     */
    private lateinit var oidcWebViewBuilder: OidcWebViewBuilder
    private lateinit var oidcRestClient: OidcRestClient
    private lateinit var socialCallbackUrlBuilder: SocialCallbackUrlBuilder
    /**
     * Publicly readable and writable; init passes the same instance to the web view builder and
     * the REST client.
     */
    lateinit var analyticsService: AnalyticsService
    /**
     * Empty until init succeeds; checkInitWasCalledOrThrowException treats a blank clientId as the
     * sign that init has not run.
     */
    private var clientId: String = ""
    private var baseUrl: String = ""

    @Throws(IllegalArgumentException::class)
    fun init(init: Builder.() -> Unit) {
        // The lambda runs with the Builder as receiver, so callers write init { clientId = id;
        // baseUrl = url }; any field left unset keeps its empty default and fails the checks
        // below.
        val builder = Builder().apply(init)

        // isBlank also rejects whitespace-only values, so baseUrl = "  " fails here; baseUrl is
        // tested first, so when both are missing only the baseUrl message is reported.
        if (builder.baseUrl.isBlank()) {
            throw IllegalArgumentException("'baseURL' cannot be empty")
        } else if (builder.clientId.isBlank()) {
            throw IllegalArgumentException("A valid 'clientId' is required")
        }

        // Fields are assigned only after both checks pass, so a failed init leaves any earlier
        // configuration in place.
        clientId = builder.clientId
        baseUrl = builder.baseUrl

        // analyticsService is built first because the web view builder and the REST client both
        // receive it; the delegate may be null.
        analyticsService = AnalyticsService(builder.analyticsDelegate)
        oidcWebViewBuilder = OidcWebViewBuilder(builder.analyticsDelegate, analyticsService, baseUrl, clientId)
        oidcRestClient = OidcRestClient(baseUrl, analyticsService, clientId)
        socialCallbackUrlBuilder = SocialCallbackUrlBuilder(baseUrl)
    }

    /**
     * Mutable holder filled in by the init lambda and read only by init.
     */
    data class Builder(
        var clientId: String = "",
        var baseUrl: String = "",
        var analyticsDelegate: AnalyticsDelegate? = null
    )

    /**
     * Builds an authorize URL with httpsRedirectUri(true) from the stored base URL and client id,
     * logs the full URL, and returns a new WebView that reports to the two callbacks.
     */
    @Throws(IllegalStateException::class)
    fun getLoginWebView(
        activity: Activity,
        loginSuccessCallback: (String) -> Unit,
        loginErrorCallback: (Throwable) -> Unit,
        additionalQueryParameters: HashMap<String, String>? = null
    ): WebView {
        checkInitWasCalledOrThrowException()

        val authorizeUrlBuilder = AuthorizeUrlBuilder()
            .baseUrl(baseUrl)
            .clientId(clientId)
            .httpsRedirectUri(true)

        /**
         * Extra parameters are handed to the builder only when given; null skips the call.
         */
        if (additionalQueryParameters != null) {
            authorizeUrlBuilder.additionalQueryParameters(additionalQueryParameters)
        }

        val url = authorizeUrlBuilder.build()
        Log.i(LOG_TAG, "opening login webview for $url")
        return oidcWebViewBuilder.createWebView(activity, loginSuccessCallback, loginErrorCallback, url)
    }

    /**
     * Same as the overload above, but the authorize URL also carries a token of the given type.
     */
    @Throws(IllegalStateException::class)
    fun getLoginWebView(
        activity: Activity,
        token: String,
        tokenType: AuthorizeUrlBuilder.TokenType,
        loginSuccessCallback: (String) -> Unit,
        loginErrorCallback: (Throwable) -> Unit,
        additionalQueryParameters: HashMap<String, String>? = null
    ): WebView {
        checkInitWasCalledOrThrowException()

        val authorizeUrlBuilder = AuthorizeUrlBuilder()
            .baseUrl(baseUrl)
            .clientId(clientId)
            .httpsRedirectUri(true)
            .token(token, tokenType)

        if (additionalQueryParameters != null) {
            authorizeUrlBuilder.additionalQueryParameters(additionalQueryParameters)
        }

        val url = authorizeUrlBuilder.build()
        // the query carries the token, so it is left out of the log
        Log.i(LOG_TAG, "opening login webview for ${url.host}${url.path}")
        return oidcWebViewBuilder.createWebView(activity, loginSuccessCallback, loginErrorCallback, url)
    }

    /**
     * Builds the authorize URL with httpsRedirectUri(false) and interactive(false) and lets the
     * REST client run the login with no UI; unlike the WebView overloads, the error callback takes
     * two strings instead of a Throwable.
     */
    @Throws(IllegalStateException::class)
    fun loginNonInteractive(
        token: String,
        tokenType: AuthorizeUrlBuilder.TokenType,
        loginSuccessCallback: (String) -> Unit,
        loginErrorCallback: (String, String) -> Unit,
        additionalQueryParameters: HashMap<String, String>? = null
    ) {
        checkInitWasCalledOrThrowException()

        val authorizeUrlBuilder = AuthorizeUrlBuilder()
            .baseUrl(baseUrl)
            .clientId(clientId)
            .httpsRedirectUri(false)
            .token(token, tokenType)
            .interactive(false)

        if (additionalQueryParameters != null) {
            authorizeUrlBuilder.additionalQueryParameters(additionalQueryParameters)
        }

        val url = authorizeUrlBuilder.build()
        // the query carries the token, so it is left out of the log
        Log.i(LOG_TAG, "starting non interactive login for ${url.host}${url.path}")
        oidcRestClient.nonInteractiveLogin(loginSuccessCallback, loginErrorCallback, url, clientId)
    }

    /**
     * Builds the URL exactly as the callback overload does, but returns the REST client's
     * LoginResult instead of reporting through callbacks.
     */
    @Throws(IllegalStateException::class)
    fun loginNonInteractive(
        token: String,
        tokenType: AuthorizeUrlBuilder.TokenType,
        additionalQueryParameters: HashMap<String, String>? = null
    ): LoginResult {
        checkInitWasCalledOrThrowException()

        val authorizeUrlBuilder = AuthorizeUrlBuilder()
            .baseUrl(baseUrl)
            .clientId(clientId)
            .httpsRedirectUri(false)
            .token(token, tokenType)
            .interactive(false)

        if (additionalQueryParameters != null) {
            authorizeUrlBuilder.additionalQueryParameters(additionalQueryParameters)
        }

        val url = authorizeUrlBuilder.build()
        // the query carries the token, so it is left out of the log
        Log.i(LOG_TAG, "starting non interactive login for ${url.host}${url.path}")
        return oidcRestClient.nonInteractiveLogin(url, clientId)
    }

    @Throws(IllegalStateException::class)
    fun verifyAccount(
        verifyAccountUrl: URL,
        successCallback: (String) -> Unit,
        errorCallback: (String, String) -> Unit
    ) {
        checkInitWasCalledOrThrowException()

        // Only the last path segment is sent: a path of /verify/abc123 gives abc123, and a path
        // ending in a slash gives an empty string.
        oidcRestClient.verifyAccount(
            verifyAccountUrl.path.substringAfterLast("/"),
            successCallback,
            errorCallback
        )
    }

    /**
     * Same segment extraction as the callback overload, returning the VerifyResult directly.
     */
    @Throws(IllegalStateException::class)
    fun verifyAccount(verifyAccountUrl: URL): VerifyResult {
        checkInitWasCalledOrThrowException()

        return oidcRestClient.verifyAccount(
            verifyAccountUrl.path.substringAfterLast("/")
        )
    }

    @Throws(IllegalStateException::class)
    fun getNativeLoginIntent(
        activity: Activity,
        successCallback: (Intent) -> Unit,
        errorCallback: (String, Int) -> Unit
    ) {
        checkInitWasCalledOrThrowException()

        // The Intent is created only after authorize succeeds, from the authorize response plus
        // the stored base URL and client id; errors go straight to errorCallback unchanged.
        oidcRestClient.authorize(
            clientId,
            { authorizeResponse ->
                val pipOidcIntent: Intent = PipOidcTvLoginActivity.newInstance(activity, baseUrl, clientId, authorizeResponse)
                successCallback.invoke(pipOidcIntent)
            },
            errorCallback
        )
    }

    /**
     * Meant to receive an activity result; a request code matching neither branch is ignored and
     * nothing is loaded into the WebView.
     */
    @Throws(IllegalStateException::class, MalformedURLException::class)
    fun handleSocialLoginCallback(
        loginWebView: WebView,
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {

        checkInitWasCalledOrThrowException()

        // request codes used for the Facebook and Google login activities
        when (requestCode) {
            1462 -> {
                handleFacebookCallback(
                    loginWebView,
                    resultCode,
                    intent
                )
            }
            7564 -> {
                handleGoogleCallback(loginWebView, resultCode, intent)
            }
        }
    }

    @Throws(IllegalStateException::class, MalformedURLException::class)
    fun handleFacebookCallback(
        loginWebView: WebView,
        resultCode: Int,
        intent: Intent?
    ) {

        checkInitWasCalledOrThrowException()

        // Any result code other than RESULT_OK or RESULT_CANCELED falls through to the error URL.
        when (resultCode) {
            Activity.RESULT_OK -> {
                // A null intent or a missing extra becomes an empty string, so a success URL is
                // still built and loaded.
                val accessToken = intent?.getStringExtra("accessToken") ?: ""
                val grantedPermissions = intent?.getStringExtra("grantedPermissions") ?: ""
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.facebookCallbackSuccessUrl(
                        clientId,
                        accessToken,
                        grantedPermissions
                    ).toString()
                )
            }
            Activity.RESULT_CANCELED -> {
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.facebookCallbackCancelUrl(clientId).toString()
                )
            }
            else -> {
                val errorReason: String = intent?.getStringExtra("errorReason") ?: ""
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.facebookCallbackErrorUrl(
                        clientId,
                        errorReason
                    ).toString()
                )
            }
        }
    }

    @Throws(IllegalStateException::class, MalformedURLException::class)
    fun handleGoogleCallback(
        loginWebView: WebView,
        resultCode: Int,
        intent: Intent?
    ) {

        checkInitWasCalledOrThrowException()

        // Same three-way split as the Facebook handler: RESULT_OK, RESULT_CANCELED, and every
        // other code treated as an error.
        when (resultCode) {
            Activity.RESULT_OK -> {
                // A null intent or a missing code extra becomes an empty string rather than
                // stopping the load.
                val code = intent?.getStringExtra("code") ?: ""
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.googleCallbackSuccessUrl(
                        clientId,
                        code
                    ).toString()
                )
            }
            Activity.RESULT_CANCELED -> {
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.googleCallbackCancelUrl(clientId).toString()
                )
            }
            else -> {
                val errorReason: String = intent?.getStringExtra("errorReason") ?: ""
                loginWebView.loadUrl(
                    socialCallbackUrlBuilder.googleCallbackErrorUrl(
                        clientId,
                        errorReason
                    ).toString()
                )
            }
        }
    }

    /**
     * Parses the link with a fresh DeepLinkHandler; it reads no stored state and does not check
     * that init ran.
     */
    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    fun onReceivedVerifyEmailDeepLink(deepLink: URL): VerifyEmailDeepLinkResult {
        val deepLinkHandler = DeepLinkHandler()
        return deepLinkHandler.onReceivedVerifyEmailUrl(deepLink)
    }

    @Throws(UnsupportedEncodingException::class)
    fun onReceivedContinuePasswordResetDeepLink(deepLink: URL): ContinuePasswordResetDeepLinkResult {
        val deepLinkHandler = DeepLinkHandler()
        return deepLinkHandler.onReceivedContinuePasswordResetUrl(deepLink)
    }

    @Throws(IllegalStateException::class)
    private fun checkInitWasCalledOrThrowException() {
        // Only clientId is tested; init assigns it only after both checks pass, so a non-blank
        // value means init got past its validation.
        if (clientId.isBlank()) {
            throw IllegalStateException("You need to call the 'init' method before calling this method")
        }
    }
}
