/*
 * Robolectric tests of the application started from the test's app class, run against a local HTTP
 * server on port 8089. They check the installed DPG provider and tracker, the consent flags set
 * for each set of checked consent groups, and the login screens. The login tests cover the
 * launcher fragment, the external buy web screen and the PIP web view screen. The sign-in tests
 * feed a login result back into LoginActivity and check the form that reaches the server, the kept
 * sub and session, and logout. Helpers fake the activity results, build unsigned JWTs and poll the
 * main looper until a condition holds.
 */
package com.velrotor.areader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout

import be.pellatix.tracking.config.InitConfigHandler

import com.velrotor.areader.analytics.DPGTrackingSDK
import com.velrotor.areader.auth.DpgAuthenticateProvider
import com.velrotor.areader.auth.DpgLoginFragment
import com.velrotor.areader.auth.DpgPipLoginWebViewActivity
import com.velrotor.areader.auth.DpgPipPref
import com.velrotor.reader.base.authenticate.AuthenticationProvider.ProviderName
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.preferences.LoginPreferences
import com.velrotor.reader.base.tracking.TrackingUtilities
import com.velrotor.reader.login.LoginActivity
import com.velrotor.reader.login.StandardAuthenticationProvider
import com.velrotor.reader.template.R
import com.velrotor.reader.ui.WebActivity

import net.pellatix.pipoidcsdk.service.OidcWebViewBuilder

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DpgAppTest {
    private lateinit var server: StandInServer
    /**
     * The application is already created and started, so its provider and tracker are installed
     * before each test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ApplicationGenericWrapper
    /**
     * Read afresh on every use, so a provider swap shows up.
     */
    private val provider get() = app.authenticateManager.currentProvider

    @Before
    fun startServer() {
        // The login and sign-in addresses the tests expect point at this port.
        server = StandInServer(8089, emptyList())
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun startInjectsFactoriesAndInstallsProviderAndTracker() {
        app.tabBarItemFactory
        app.vlModuleFactory
        assertTrue(provider is DpgAuthenticateProvider)
        // setupCustomTrackerByName adds the object that getInstance returns, so the test expects
        // DPGTrackingSDK itself in the set.
        assertTrue(DPGTrackingSDK in TrackingUtilities.trackers)
        assertTrue(InitConfigHandler.INSTANCE!!.trackingConsent != null)
    }

    @Test
    fun onlyStandardSwapsTheProvider() {
        // Emitting DPG leaves the DPG provider installed.
        app.authenticateManager.swapAuthProviderStream.onNext(ProviderName.DPG)
        assertTrue(provider is DpgAuthenticateProvider)
        app.authenticateManager.swapAuthProviderStream.onNext(ProviderName.STANDARD)
        // Compares exact classes, so a subclass of StandardAuthenticationProvider would fail.
        assertEquals(StandardAuthenticationProvider::class.java, provider.javaClass)
    }

    @Test
    fun consentIsSetOnEveryInitOnTheHandlerBuiltOnce() {
        // Taken before granted() runs initTrackingSDK again, so that the same instance can be
        // checked afterwards.
        val handler = InitConfigHandler.INSTANCE
        // The tracking group adds only analytics_er to the three confirmed flags.
        assertEquals(CONFIRMED + "analytics_er", granted("tracking"))
        assertSame(handler, InitConfigHandler.INSTANCE)
        assertTrue(ShadowLog.getLogsForTag("DPGTrackingSDK").any { it.msg.startsWith("consent set") })
    }

    @Test
    fun consentRules() {
        // With no group checked, and with analytics alone, only the three confirmed flags are set.
        assertEquals(CONFIRMED, granted())
        assertEquals(CONFIRMED, granted("analytics"))
        // 3 confirmed flags + 8 analytics flags + 3 others = 14 flags for targeting.
        val targeting = CONFIRMED + listOf("sm", "vi", "mt", "cn", "ga", "mp", "ga4", "er").map { "analytics_$it" } +
            listOf("facebook_lightweight", "brightcove_dataplatform", "brightcove_primetag")
        assertEquals(targeting, granted("targeting"))
        // Targeting alone gives 14 flags and tracking alone adds only analytics_er, which
        // targeting already has, yet the two together give 18: four flags appear only with both
        // groups checked.
        assertEquals(18, granted("tracking", "targeting").size)
    }

    @Test
    fun launcherShowsDpgLoginFragment() {
        val activity = launch()
        assertTrue(activity.supportFragmentManager.findFragmentById(android.R.id.content) is DpgLoginFragment)
        // The sign-in button comes from the webview module's resources.
        assertEquals(View.VISIBLE, activity.findViewById<View>(dk.velrotor.webview.R.id.sign_in_button).visibility)
    }

    @Test
    fun externalBuyOpensTheWebScreen() {
        val activity = launch()
        val button = activity.findViewById<Button>(R.id.external_buy_button)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // The click must have started WebActivity; that screen is built from the started intent so
        // that its title and URL extras can be checked.
        val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(app.getString(dk.velrotor.webview.R.string.sign_up), web.title)
        val webView = web.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(app.getString(R.string.loginbuy_external_buy_url), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pipWebViewScreenLoadsLoginAndFinishesWithItsResults() {
        val started = shadowOf(launch().apply { clickSignIn() }).nextStartedActivityForResult
        // The login web view screen is started for a result with request code 4200.
        assertEquals(4200, started.requestCode)
        val pip = Robolectric.buildActivity(DpgPipLoginWebViewActivity::class.java, started.intent).setup().get()
        val webView = pip.findViewById<FrameLayout>(R.id.pip_framelayout).getChildAt(0) as WebView
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://localhost:8089/authorize?client_id=reader-dpg"))

        // A Facebook OAuth URL makes the screen start another activity for a result; answering it
        // with RESULT_CANCELED loads the Facebook cancel callback.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, OidcWebViewBuilder.FACEBOOK_OAUTH_URL + "1")
        shadowOf(pip).receiveResult(shadowOf(pip).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("http://localhost:8089/social/facebook/cancel"))

        pip.onLoginSuccess("token")
        assertEquals(Activity.RESULT_OK, shadowOf(pip).resultCode)
        // The token comes back under the "pip_idtoken" extra, the same key that returnLogin sends.
        assertEquals("token", shadowOf(pip).resultIntent.getStringExtra("pip_idtoken"))
        // Back button, home menu item and login error are each tried on a fresh screen, and each
        // must finish with RESULT_CANCELED.
        for (finish in listOf<(DpgPipLoginWebViewActivity) -> Unit>(
            { it.findViewById<View>(R.id.pip_back_button).performClick() },
            { it.onOptionsItemSelected(RoboMenuItem(android.R.id.home)) },
            { it.onLoginError(IllegalStateException("refused")) })) {
            val screen = Robolectric.buildActivity(DpgPipLoginWebViewActivity::class.java).setup().get()
            finish(screen)
            assertTrue(screen.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        }
    }

    @Test
    fun loginResultSignsInWithSubAndCloses() {
        // The provisional item and the alternative input reach the login through these two intent
        // extras.
        val activity = launch(Intent(app, LoginActivity::class.java)
            .putExtra("loginbuy.provisional_key", ProvisionalKt.ProvisionalItem("p-1"))
            .putExtra("loginbuy.alternative_input_key", "alt"))
        activity.returnLogin(jwt("""{"email":"reader@example.com","sub":"sub-1"}"""))
        // Sign-in runs on an IO thread, so the test waits for the activity to finish.
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("sub-1", DpgPipPref.instance().sub)
        // The email's "@" is encoded as %40, the sub is sent as the password, and the DPG
        // provider's extra adds alternative_input and sub.
        assertEquals("username=reader%40example.com&password=sub-1&provisional=p-1&alternative_input=alt&sub=sub-1", server.signIns.single())
        assertTrue(LoginPreferences().session!!.isNotBlank())
    }

    @Test
    fun refusedOrBlankLoginKeepsTheScreen() {
        val activity = launch()
        // A blank token keeps sub empty, and no request is sent: only the next call reaches the
        // server.
        activity.returnLogin("")
        assertEquals("", DpgPipPref.instance().sub)
        // A token without sub sends an empty password, and the server refuses it.
        activity.returnLogin(jwt("""{"email":"reader@example.com"}"""))
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.sign_in_refused), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("username=reader%40example.com&password="), server.signIns)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun logoutEndsLoginAndClearsSub() {
        LoginPreferences().session = "session"
        DpgPipPref.instance().sub = "sub-1"
        // With a sub kept, the DPG extra is "&sub=…"; after logout it is empty.
        assertEquals("&sub=sub-1", provider.composeExtra(null))
        provider.onLogout(launch())
        // Logout's null removes the key, so the session reads back as its default "".
        assertEquals("", LoginPreferences().session)
        assertEquals("", provider.composeExtra(null))
    }

    private fun launch(intent: Intent = Intent(app, LoginActivity::class.java)) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * Clicking this button starts the login web view screen for a result.
     */
    private fun LoginActivity.clickSignIn() = findViewById<View>(dk.velrotor.webview.R.id.sign_in_button).performClick()

    /**
     * The web view screen, started by the sign-in button, returns RESULT_OK with this token.
     */
    private fun LoginActivity.returnLogin(idToken: String) {
        clickSignIn()
        val started = shadowOf(this).nextStartedActivityForResult
        // Answers the started activity as if the login web view screen had returned this token.
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("pip_idtoken", idToken))
    }

    /**
     * Unsigned JWT: the header and payload are Base64-URL encoded without padding, joined by ".",
     * with an empty signature after the final ".".
     */
    private fun jwt(payload: String) = listOf("""{"alg":"none"}""", payload)
        .joinToString(".", postfix = ".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    /**
     * The consent flags that initTrackingSDK sets when only these consent groups are checked.
     */
    private fun granted(vararg groups: String): Set<String> {
        // Clears every group, sets only the given ones, and commits synchronously so that
        // initTrackingSDK reads them.
        app.getSharedPreferences("consent_preferences", Context.MODE_PRIVATE).edit().clear()
            .apply { groups.forEach { putBoolean(it, true) } }.commit()
        DPGTrackingSDK.initTrackingSDK()
        val consent = InitConfigHandler.INSTANCE!!.trackingConsent!!
        // Collects by reflection the names of the consent object's own fields whose value is true.
        return consent.javaClass.declaredFields.filter { it.isAccessible = true; it.getBoolean(consent) }.map { it.name }.toSet()
    }

    /**
     * Up to 200 rounds of 25 ms, about 5 s. Each round runs queued main looper work, such as the
     * sign-in's withContext(Main) block, before checking the condition.
     */
    private fun await(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    companion object {
        /**
         * facebook_conversionTrackingApi_apiKeyConfirmed, facebook_pixel_apiKeyConfirmed and
         * facebook_lightweight_apiKeyConfirmed.
         */
        val CONFIRMED = setOf("conversionTrackingApi", "pixel", "lightweight").map { "facebook_${it}_apiKeyConfirmed" }.toSet()
    }
}
