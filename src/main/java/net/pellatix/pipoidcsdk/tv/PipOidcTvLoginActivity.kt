/*
 * Runs the device login for TV. onCreate shows the user code and the verification address taken
 * from the AuthorizeResponse extra, then starts a loop on Main. The loop waits the server's
 * interval, polls the token on IO, and repeats while the error is AUTHORIZATION_PENDING. A token,
 * or any other error including a failed request, sets the result and ends the loop, and finish is
 * called. onDestroy cancels the loop. Start the activity with the intent from newInstance, because
 * onCreate needs all three extras.
 */
package net.pellatix.pipoidcsdk.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.pellatix.pipoidcsdk.R
import net.pellatix.pipoidcsdk.client.AuthorizeResponse
import net.pellatix.pipoidcsdk.client.LoginResult
import net.pellatix.pipoidcsdk.client.OidcRestClient
import net.pellatix.pipoidcsdk.service.AnalyticsService

/**
 * Shows the user code and the address where the user enters it on another device, polls until the
 * user has signed in there, and finishes with RESULT_OK and the id token under EXTRA_ID_TOKEN; any
 * other error finishes with RESULT_CANCELED.
 */
class PipOidcTvLoginActivity : AppCompatActivity() {
    /**
     * Kept so that onDestroy can stop the loop.
     */
    private var polling: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pip_oidc_tv_login_activity)
        // The extra must be present: a missing value fails the cast.
        val authorizeResponse = intent.getSerializableExtra(AUTHORIZE_RESPONSE) as AuthorizeResponse
        findViewById<TextView>(R.id.pip_oidc_tv_user_code).text = authorizeResponse.userCode
        findViewById<TextView>(R.id.pip_oidc_tv_verification_uri).text = authorizeResponse.verificationUri

        // Throws if the intent lacks the extras that newInstance puts in.
        val restClient = OidcRestClient(intent.getStringExtra(BASE_URL)!!, AnalyticsService(null), intent.getStringExtra(CLIENT_ID)!!)
        polling = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                // The wait comes before every poll, the first included; for example, an interval
                // of 5 gives 5000 ms.
                delay(authorizeResponse.interval * 1000L)
                val result = withContext(Dispatchers.IO) { restClient.pollDeviceToken(authorizeResponse.deviceCode) }
                if (result is LoginResult.Success) {
                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_ID_TOKEN, result.idToken))
                    break
                } else if ((result as LoginResult.Error).errorCode != AUTHORIZATION_PENDING) {
                    setResult(Activity.RESULT_CANCELED)
                    break
                }
            }
            // Cancelling the loop makes delay or withContext throw, so a destroyed screen does not
            // reach this line.
            finish()
        }
    }

    override fun onDestroy() {
        polling?.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ID_TOKEN = "id_token"
        private const val AUTHORIZATION_PENDING = "authorization_pending"
        private const val BASE_URL = "pipoidc.base_url"
        private const val CLIENT_ID = "pipoidc.client_id"
        private const val AUTHORIZE_RESPONSE = "pipoidc.authorize_response"

        fun newInstance(context: Context, baseUrl: String, clientId: String, authorizeResponse: AuthorizeResponse): Intent =
            Intent(context, PipOidcTvLoginActivity::class.java)
                .putExtra(BASE_URL, baseUrl)
                .putExtra(CLIENT_ID, clientId)
                .putExtra(AUTHORIZE_RESPONSE, authorizeResponse)
    }
}
