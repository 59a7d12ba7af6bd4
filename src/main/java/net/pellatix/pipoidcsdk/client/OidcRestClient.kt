/*
 * Makes the SDK's HTTP calls to the identity server. Each call is built and run through one client
 * that does not follow redirects. The token calls post a form to a path under baseUrl and turn the
 * JSON answer into a LoginResult. The request wrapper turns any exception into
 * Error(REQUEST_FAILED, …), so the blocking forms report failure as a value and do not throw. The
 * callback forms launch the blocking form in the shared IO scope, pass a success to Main, and
 * route an error through onErrorCallback.
 */
package net.pellatix.pipoidcsdk.client

import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.pellatix.pipoidcsdk.onErrorCallback
import net.pellatix.pipoidcsdk.service.AnalyticsService
import net.pellatix.pipoidcsdk.service.OidcWebViewBuilder.Companion.ID_TOKEN
import net.pellatix.pipoidcsdk.toQueryParameters
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The SDK's calls to the identity server. The blocking forms run on the caller's thread; the
 * callback forms run off the main thread and call back on it.
 */
class OidcRestClient(
    private val baseUrl: String,
    private val analyticsService: AnalyticsService,
    private val clientId: String
) {
    // The non-interactive login reads the redirect itself, so redirects are not followed.
    private val client = OkHttpClient.Builder().followRedirects(false).build()
    /**
     * Shared by every callback form; each launch runs its blocking call on an IO thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * The redirect's fragment carries the id_token, or the error and its description.
     */
    fun nonInteractiveLogin(url: URL, clientId: String): LoginResult = request {
        // Because redirects are not followed, this response is the redirect itself, and its
        // Location header is read directly.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            analyticsService.publishLoginTypeEvent(response.headers("Set-Cookie").joinToString("; "), clientId)
            // Example: a Location ending "#id_token=abc&state=1" yields the fragment
            // "id_token=abc&state=1". A Location with no "#", or no Location at all, yields "".
            val fragment = (response.header("Location") ?: "").substringAfter("#", "").toQueryParameters()
            // Without a token, an error field in the fragment wins; otherwise the HTTP code and
            // message are used, for example "200" and its reason.
            fragment[ID_TOKEN]?.let { LoginResult.Success(it) }
                ?: LoginResult.Error(fragment["error"] ?: response.code().toString(), fragment["error_description"] ?: response.message())
        }
    }

    fun nonInteractiveLogin(
        successCallback: (String) -> Unit,
        errorCallback: (String, String) -> Unit,
        url: URL,
        clientId: String
    ) = deliver({ nonInteractiveLogin(url, clientId) }, successCallback, errorCallback)

    fun verifyAccount(code: String): VerifyResult = request {
        // Uses the constructor's clientId.
        tokenResult(post("verify", "client_id" to clientId, "code" to code))
    }

    fun verifyAccount(code: String, successCallback: (String) -> Unit, errorCallback: (String, String) -> Unit) =
        deliver({ verifyAccount(code) }, successCallback, errorCallback)

    /**
     * Asks for a device code; errors give the message and the HTTP code (0 when no usable answer came).
     */
    fun authorize(clientId: String, successCallback: (AuthorizeResponse) -> Unit, errorCallback: (String, Int) -> Unit) {
        scope.launch {
            try {
                // Uses the clientId argument, not the field.
                post("device/code", "client_id" to clientId).use { response ->
                    if (response.isSuccessful) {
                        // A null body, non-JSON text or a missing field throws, and the catch
                        // below reports it with code 0.
                        val json = JSONObject(response.body()!!.string())
                        val authorizeResponse = AuthorizeResponse(
                            json.getString("device_code"),
                            json.getString("user_code"),
                            json.getString("verification_uri"),
                            json.getInt("interval")
                        )
                        withContext(Dispatchers.Main) { successCallback(authorizeResponse) }
                    } else {
                        // A null code from onErrorCallback is passed on as 0.
                        onErrorCallback(response.code(), response.message()) { message, code -> errorCallback(message, code ?: 0) }
                    }
                }
            } catch (e: Exception) {
                onErrorCallback(0, e.toString()) { message, code -> errorCallback(message, code ?: 0) }
            }
        }
    }

    /**
     * One poll of the device login: the id token once the user has signed in on another device,
     * else the error "authorization_pending" or another.
     */
    fun pollDeviceToken(deviceCode: String): LoginResult = request {
        // The standard OAuth device code grant type.
        tokenResult(post("token", "client_id" to clientId, "device_code" to deviceCode, "grant_type" to DEVICE_CODE_GRANT))
    }

    private fun post(path: String, vararg form: Pair<String, String>): Response {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        // addPathSegments splits on "/", so "device/code" under a base path /oidc gives
        // /oidc/device/code. A malformed baseUrl throws here.
        val url = HttpUrl.parse(baseUrl)!!.newBuilder().addPathSegments(path).build()
        // Blocks the calling thread.
        return client.newCall(Request.Builder().url(url).post(body).build()).execute()
    }

    /**
     * The body is parsed as JSON even for an error status. Non-JSON, or a 2xx answer without
     * ID_TOKEN, throws, and request turns that into REQUEST_FAILED.
     */
    private fun tokenResult(response: Response) = response.use {
        val json = JSONObject(it.body()!!.string())
        if (it.isSuccessful) LoginResult.Success(json.getString(ID_TOKEN))
        else LoginResult.Error(json.optString("error"), json.optString("error_description"))
    }

    /**
     * Catches Exception, so a failure comes back as an Error with the exception's text.
     */
    private inline fun request(call: () -> LoginResult) = try {
        call()
    } catch (e: Exception) {
        LoginResult.Error(REQUEST_FAILED, e.toString())
    }

    private fun deliver(call: () -> LoginResult, successCallback: (String) -> Unit, errorCallback: (String, String) -> Unit) {
        scope.launch {
            when (val result = call()) {
                is LoginResult.Success -> withContext(Dispatchers.Main) { successCallback(result.idToken) }
                is LoginResult.Error -> onErrorCallback(result.errorCode, result.errorMessage) { message, code -> errorCallback(message, code ?: "") }
            }
        }
    }

    companion object {
        const val REQUEST_FAILED = "request_failed"
        /**
         * The form value of grant_type sent by pollDeviceToken.
         */
        private const val DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
    }
}
