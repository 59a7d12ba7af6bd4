/*
 * Robolectric tests of the PipOidc SDK, each run against a fresh StandInServer on port 8089 that
 * knows one account. setUp inits PipOidc with client id cid and with a delegate that records every
 * analytics event in events. It also builds a plain Activity that hosts the web views and starts
 * other activities, and tearDown stops the server. The tests call the SDK's public entry points
 * and check the URLs the web view loads, the activities it starts, the results and the recorded
 * events. Calls that answer through callbacks are waited for with await, which also runs the main
 * looper's due tasks.
 */
package net.pellatix.pipoidcsdk

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.*
import android.os.Looper
import android.webkit.*
import android.webkit.CookieManager
import android.webkit.WebView.HitTestResult
import android.widget.TextView
import com.auth0.android.jwt.JWT
import java.lang.reflect.Proxy
import java.net.*
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import net.pellatix.pipoidcsdk.client.*
import net.pellatix.pipoidcsdk.service.*
import net.pellatix.pipoidcsdk.service.AuthorizeUrlBuilder.TokenType.PIP_LOGIN
import net.pellatix.pipoidcsdk.tv.PipOidcTvLoginActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PipOidcTest {
    private val base = "http://localhost:8089/"
    /**
     * Each entry is one analytics event's data. It is a copy-on-write list, so callbacks can add
     * to it from any thread while a test reads it.
     */
    private val events = CopyOnWriteArrayList<List<Any>>()
    private lateinit var server: StandInServer
    private lateinit var activity: Activity

    @Before fun setUp() {
        // The tests rely on this account: login token tok, verification code code1 and subject
        // sub1, which sub reads back from id tokens.
        server = StandInServer(8089, listOf(StandInServer.Account("tok", "code1", "a@b.c", "sub1")))
        PipOidc.init { clientId = "cid"; baseUrl = base; analyticsDelegate = object : AnalyticsDelegate {
            override fun onAnalyticsEvent(data: List<Any>) { events.add(data) } } }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Stopping frees port 8089, which the next test's setUp binds again.
     */
    @After fun tearDown() = server.stop()

    // Idles the main looper, its clock advancing stepMs a turn, until done holds (at most 10 s).
    private fun await(stepMs: Long = 10, done: () -> Boolean) {
        // The 10 s limit is wall-clock time. Each turn sleeps 10 ms so background threads can
        // progress, then moves the main looper's clock on by stepMs and runs what fell due. With
        // stepMs 1000, one turn covers one poll at a one-second interval.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
    }

    /**
     * Clears the private clientId field of PipOidc by reflection. The two tests that call this
     * expect calls that need init to throw afterwards, and deep links to still work.
     */
    private fun resetInit() = PipOidc::class.java.getDeclaredField("clientId").run { isAccessible = true; set(PipOidc, "") }
    private fun webView(success: (String) -> Unit = {}, error: (Throwable) -> Unit = {}) = PipOidc.getLoginWebView(activity, success, error)
    private fun loaded(w: WebView) = Uri.parse(shadowOf(w).lastLoadedUrl)
    /**
     * The payload one login event is expected to carry: a one-element list holding an identity map
     * of client id and login type.
     */
    private fun loginType(type: String) = listOf(mapOf("identity" to mapOf("client_id" to "cid", "login_type" to type)))
    /**
     * Reads the subject claim without checking any signature; the !! fails the test when no token
     * came.
     */
    private fun sub(idToken: String?) = JWT(idToken!!).subject
    /**
     * Builds the REST client without PipOidc, so a test can point it at any base URL, such as a
     * port with nothing listening.
     */
    private fun rest(baseUrl: String) = OidcRestClient(baseUrl, AnalyticsService(null), "cid")
    private fun tv(intent: Intent?) = Robolectric.buildActivity(PipOidcTvLoginActivity::class.java, intent).setup().get()
    /**
     * A dynamic proxy implementing WebResourceRequest: getUrl answers the parsed url, and every
     * other method answers false.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(url) else false } as WebResourceRequest

    /**
     * After resetInit, verifyAccount throws IllegalStateException. init rejects a blank base URL
     * and a missing client id, each with its own message.
     */
    @Test fun initRejectsBlanksAndGuardsCalls() {
        resetInit()
        assertThrows(IllegalStateException::class.java) { PipOidc.verifyAccount(URL(base + "verify/code1")) }
        assertEquals("'baseURL' cannot be empty", assertThrows(IllegalArgumentException::class.java) { PipOidc.init { clientId = "cid"; baseUrl = " " } }.message)
        assertEquals("A valid 'clientId' is required", assertThrows(IllegalArgumentException::class.java) { PipOidc.init { baseUrl = base } }.message)
    }

    /**
     * The plain login web view loads /authorize for an id_token response, with no login token or
     * prompt. The overload taking a login token, a type and an extra map adds pip_login_token and
     * each map entry as query parameters.
     */
    @Test fun loginWebViewLoadsAuthorizeUrl() {
        val w = webView()
        assertTrue(w.settings.javaScriptEnabled && w.settings.supportMultipleWindows())
        assertNotNull(shadowOf(w).getJavascriptInterface("MobileAnalytics"))
        val u = loaded(w)
        assertEquals("/authorize", u.path)
        assertEquals(listOf("cid", "id_token", "openid email profile address phone", "Y2lk", base + "continue", null, null),
            listOf("client_id", "response_type", "scope", "state", "redirect_uri", "pip_login_token", "prompt").map(u::getQueryParameter))
        assertTrue(!u.getQueryParameter("nonce").isNullOrEmpty() && !u.getQueryParameter("sdkVersion").isNullOrEmpty())
        val t = loaded(PipOidc.getLoginWebView(activity, "tok", PIP_LOGIN, {}, {}, hashMapOf("extra" to "1")))
        assertEquals(listOf("cid", "tok", "1", null), listOf("client_id", "pip_login_token", "extra", "prompt").map(t::getQueryParameter))
        assertNotEquals(u.getQueryParameter("nonce"), t.getQueryParameter("nonce")) // a fresh nonce for each request
    }

    /**
     * The redirect to base/continue is taken over: the id_token from its fragment reaches the
     * success callback, and the login type read from the x-oidcp-logintype cookie goes into one
     * analytics event. Other pages of the base load in the web view. Facebook and Google sign-in
     * URLs start their activities for result, with request codes 1462 and 7564.
     */
    @Test fun webViewClientRoutesUrls() {
        var token: String? = null
        val w = webView({ token = it })
        val client = shadowOf(w).webViewClient
        val sh = shadowOf(activity)
        CookieManager.getInstance().setCookie(base + "continue", "x-oidcp-logintype=facebook")
        assertTrue(client.shouldOverrideUrlLoading(w, request(base + "continue#state=x&id_token=abc")))
        assertEquals("abc", token)
        assertEquals(listOf(loginType("facebook")), events)
        assertFalse(client.shouldOverrideUrlLoading(w, base + "other"))
        assertTrue(client.shouldOverrideUrlLoading(w, OidcWebViewBuilder.FACEBOOK_OAUTH_URL + "x"))
        // Pops the next activity started for result and checks its request code and class.
        fun started(code: Int, cls: Class<*>) = sh.nextStartedActivityForResult.run { assertEquals(code, requestCode); assertEquals(cls.name, intent.component!!.className) }
        started(1462, FacebookLoginActivity::class.java)
        // Robolectric does not run the started activity, so its cancelled result is handed back
        // here directly.
        PipOidc.handleSocialLoginCallback(w, 1462, RESULT_CANCELED, null)
        assertEquals("/social/facebook/cancel", loaded(w).path)
        assertTrue(client.shouldOverrideUrlLoading(w, OidcWebViewBuilder.GOOGLE_OAUTH_URL + "/auth"))
        started(7564, GoogleLoginActivity::class.java)
        assertTrue(client.shouldOverrideUrlLoading(w, "mail://inbox"))
        assertTrue(sh.nextStartedActivity.hasCategory(Intent.CATEGORY_APP_EMAIL))
        // From here on, only intents that resolve start activities. Nothing handles the email
        // category, so the start fails and the URL is left to the web view.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no mail app: not handled
        assertFalse(client.shouldOverrideUrlLoading(w, "mail://inbox"))
    }

    /**
     * A new-window request from a link opens the link in an outside app with ACTION_VIEW, and
     * onCreateWindow returns false, so no window is made. A load error reaches the error callback,
     * as NoInternetException, only when no connected network is active.
     */
    @Test fun newWindowLinksAndOfflineErrors() {
        var error: Throwable? = null
        val w = webView(error = { error = it })
        val sw = shadowOf(w)
        fun open(link: String?): Boolean {
            sw.setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, link))
            return sw.webChromeClient.onCreateWindow(w, false, true, null)
        }
        assertFalse(open("https://x/terms"))
        shadowOf(activity).nextStartedActivity.run { assertEquals(Intent.ACTION_VIEW, action); assertEquals("https://x/terms", dataString) }
        open(null) // no link: Uri.parse(null) fails
        assertTrue(error is IllegalStateException)
        error = null
        sw.webViewClient.onReceivedError(w, request(base), null) // online: the page shows the error
        assertNull(error)
        // Marks the active network as a disconnected Wi-Fi network, so the device counts as
        // offline.
        shadowOf(w.context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        sw.webViewClient.onReceivedError(w, request(base), null)
        assertTrue(error is NoInternetException)
        // isOnline takes a nullable receiver and answers false for null.
        assertFalse((null as android.content.Context?).isOnline())
    }

    /**
     * Only a JSON array reaches the delegate, as a list whose objects become maps. The object, the
     * malformed text and null together add just one more event, an empty list.
     */
    @Test fun javaScriptInterfaceForwardsLists() {
        val js = shadowOf(webView()).getJavascriptInterface("MobileAnalytics") as JavaScriptAnalyticsInterface
        listOf("""["x",{"k":"v"}]""", """{"k":"v"}""", "{bad", null).forEach { js.sendAnalytics(it) }
        assertEquals(listOf(listOf("x", mapOf("k" to "v")), listOf()), events)
    }

    /**
     * The blocking call returns either the id token or the server's error code and description.
     * Only the success adds an event, with login type pip, matching the cookie the server sets
     * only on success. The callback form answers both logins, and since their order is not fixed,
     * the results are compared as a set.
     */
    @Test fun loginNonInteractive() {
        assertEquals("sub1", sub((PipOidc.loginNonInteractive("tok", PIP_LOGIN) as LoginResult.Success).idToken))
        assertEquals(LoginResult.Error("login_required", "The user is not signed in"), PipOidc.loginNonInteractive("nope", PIP_LOGIN))
        assertEquals(listOf(loginType("pip")), events)
        val got = CopyOnWriteArrayList<String>()
        listOf("tok", "nope").forEach { PipOidc.loginNonInteractive(it, PIP_LOGIN, { t -> got.add(sub(t)) }, { m, c -> got.add("$c:$m") }) }
        await { got.size == 2 }
        assertEquals(setOf("sub1", "login_required:The user is not signed in"), got.toSet())
    }

    /**
     * The code1 in the verify URL's path must reach the server as the code, since only that code
     * finds the account. A port with nothing listening gives REQUEST_FAILED instead of a server
     * error code.
     */
    @Test fun verifyAccount() {
        assertEquals("sub1", sub((PipOidc.verifyAccount(URL(base + "verify/code1")) as LoginResult.Success).idToken))
        assertEquals("invalid_code", (PipOidc.verifyAccount(URL(base + "verify/bad")) as LoginResult.Error).errorCode)
        assertEquals(OidcRestClient.REQUEST_FAILED, (rest("http://localhost:1/").verifyAccount("code1") as LoginResult.Error).errorCode)
        val got = CopyOnWriteArrayList<String>()
        listOf("code1", "bad").forEach { PipOidc.verifyAccount(URL(base + "verify/" + it), { t -> got.add(sub(t)) }, { _, c -> got.add(c) }) }
        await { got.size == 2 }
        assertEquals(setOf("sub1", "invalid_code"), got.toSet())
    }

    /**
     * The native login first fetches a device code; its intent then opens the TV screen, which
     * shows the user code. The test activates that code on the server, as the user's other device
     * would. It advances the clock one second per turn so that the screen's polling of the token
     * endpoint, at the server's one-second interval, finds the id token and finishes with
     * RESULT_OK.
     */
    @Test fun nativeLoginPollsUntilActivated() {
        var intent: Intent? = null
        PipOidc.getNativeLoginIntent(activity, { intent = it }, { m, c -> fail("$c $m") })
        await { intent != null }
        assertEquals(PipOidcTvLoginActivity::class.java.name, intent!!.component!!.className)
        val tv = tv(intent)
        assertTrue(server.activate(tv.findViewById<TextView>(R.id.pip_oidc_tv_user_code).text.toString(), "tok"))
        await(1000) { tv.isFinishing }
        assertEquals(RESULT_OK, shadowOf(tv).resultCode)
        assertEquals("sub1", sub(shadowOf(tv).resultIntent.getStringExtra(PipOidcTvLoginActivity.EXTRA_ID_TOKEN)))
    }

    @Test fun nativeLoginErrors() {
        var status = 0
        // The server knows no path under base/missing/, so it answers 404, and the error callback
        // gets that status as its second argument.
        rest(base + "missing/").authorize("cid", { fail() }, { _, c -> status = c })
        await { status != 0 }
        assertEquals(404, status)
        // The token endpoint answers expired_token for this device code, and the screen finishes
        // cancelled.
        val tv = tv(PipOidcTvLoginActivity.newInstance(activity, base, "cid", AuthorizeResponse("gone", "U", "v", 1))) // unknown device code
        await(1000) { tv.isFinishing }
        assertEquals(RESULT_CANCELED, shadowOf(tv).resultCode)
    }

    @Test fun socialCallbacksLoadCallbackUrls() {
        val w = webView()
        // Checks the path under /social/ and each expected query parameter, plus client_id, which
        // every callback URL carries.
        fun check(path: String, vararg q: Pair<String, String>) = loaded(w).let { u ->
            assertEquals("/social/$path", u.path)
            (q.toList() + ("client_id" to "cid")).forEach { (k, v) -> assertEquals(v, u.getQueryParameter(k)) }
        }
        val fb = PipOidc::handleFacebookCallback
        val g = PipOidc::handleGoogleCallback
        val failed = Intent().putExtra("errorReason", "boom")
        // RESULT_OK passes the intent's extras on as query parameters, and RESULT_CANCELED loads
        // cancel. Any other result code, here 5, loads error with errorReason.
        fb(w, RESULT_OK, Intent().putExtra("accessToken", "at").putExtra("grantedPermissions", "email"))
        check("facebook/success", "accessToken" to "at", "grantedPermissions" to "email")
        fb(w, RESULT_CANCELED, null); check("facebook/cancel")
        fb(w, 5, failed); check("facebook/error", "errorReason" to "boom")
        g(w, RESULT_OK, Intent().putExtra("code", "c1")); check("google/success", "code" to "c1")
        g(w, RESULT_CANCELED, null); check("google/cancel")
        g(w, 5, failed); check("google/error", "errorReason" to "boom")
        PipOidc.handleSocialLoginCallback(w, 1, RESULT_OK, null); check("google/error") // other request codes load nothing
    }

    /**
     * Deep links are only parsed, so they work after resetInit: verify_url is decoded into the URL
     * to verify, and pip_login_token's %2B turns into +. Without pip_login_token the token is
     * null; without verify_url, parsing throws MalformedURLException.
     */
    @Test fun deepLinksWorkWithoutInit() {
        resetInit()
        val link = "https://x/verify/abc"
        assertEquals(link, PipOidc.onReceivedVerifyEmailDeepLink(URL("https://x/verify?verify_url=" + URLEncoder.encode(link, "UTF-8"))).verifyAccountUrl.toString())
        assertEquals("a+b", PipOidc.onReceivedContinuePasswordResetDeepLink(URL("https://x/reset?pip_login_token=a%2Bb")).loginToken)
        assertNull(PipOidc.onReceivedContinuePasswordResetDeepLink(URL("https://x/reset")).loginToken)
        assertThrows(MalformedURLException::class.java) { PipOidc.onReceivedVerifyEmailDeepLink(URL("https://x/verify")) }
    }
}
