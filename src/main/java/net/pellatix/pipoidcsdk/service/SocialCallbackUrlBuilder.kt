/*
 * Builds the callback URLs for social sign-in results under baseUrl, at the path
 * social/<provider>/<result>. client_id always comes first, followed by the result's own
 * parameters. The cancel URLs carry client_id alone.
 */
package net.pellatix.pipoidcsdk.service

import java.net.URL
import okhttp3.HttpUrl

/**
 * The URLs under the base URL that hand a Facebook or Google sign-in result back to the login web
 * view.
 */
class SocialCallbackUrlBuilder(private val baseUrl: String) {

    fun facebookCallbackSuccessUrl(clientId: String, accessToken: String, grantedPermissions: String) =
        build(FACEBOOK, "success", clientId, "accessToken" to accessToken, "grantedPermissions" to grantedPermissions)

    fun facebookCallbackCancelUrl(clientId: String) = build(FACEBOOK, "cancel", clientId)

    fun facebookCallbackErrorUrl(clientId: String, errorReason: String) =
        build(FACEBOOK, "error", clientId, "errorReason" to errorReason)

    fun googleCallbackSuccessUrl(clientId: String, code: String) = build(GOOGLE, "success", clientId, "code" to code)

    fun googleCallbackCancelUrl(clientId: String) = build(GOOGLE, "cancel", clientId)

    fun googleCallbackErrorUrl(clientId: String, errorReason: String) =
        build(GOOGLE, "error", clientId, "errorReason" to errorReason)

    private fun build(provider: String, result: String, clientId: String, vararg parameters: Pair<String, String>): URL {
        // A malformed baseUrl throws here.
        val url = HttpUrl.parse(baseUrl)!!
            .newBuilder()
            .addPathSegments("social/$provider/$result")
            .addQueryParameter("client_id", clientId)
        // Added after client_id in the order given. HttpUrl percent-encodes the values.
        parameters.forEach { url.addQueryParameter(it.first, it.second) }
        return url.build().url()
    }

    companion object {
        private const val FACEBOOK = "facebook"
        private const val GOOGLE = "google"
    }
}
