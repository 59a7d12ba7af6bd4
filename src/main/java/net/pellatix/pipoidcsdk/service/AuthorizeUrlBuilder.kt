/*
 * Builds the sign-in authorize URL for an id_token request. The setters store options on this
 * mutable builder, and build() turns them into a URL. It parses the base URL with OkHttp and
 * appends the authorize path and fixed OIDC parameters, a fresh nonce and a state derived from the
 * client id. It then adds any extra parameters, the redirect URI, an optional login token and a
 * silent prompt flag. build() needs baseUrl and clientId to be set first.
 */
package net.pellatix.pipoidcsdk.service

import android.util.Base64
import java.net.URL
import java.util.UUID
import okhttp3.HttpUrl

data class AuthorizeUrlBuilder(
        private var baseUrl: String? = null,
        private var clientId: String? = null,
        private var httpsRedirectUri: Boolean = true,
        private var token: String? = null,
        private var tokenType: TokenType? = null,
        private var interactive: Boolean = true,
        private var additionalQueryParameters: HashMap<String, String>? = null
) {

    companion object {
        private const val AUTHORIZE_PATH = "authorize"
        private const val RESPONSE_TYPE = "response_type"
        private const val RESPONSE_TYPE_VALUE = "id_token"
        private const val CLIENT_ID = "client_id"
        private const val SCOPE = "scope"
        private const val NONCE = "nonce"
        private const val STATE = "state"
        private const val SDK_VERSION = "sdkVersion"
        private const val CONTINUE_PATH = "continue"
        private const val PIP_LOGIN_TOKEN = "pip_login_token"
        private const val PROMPT = "prompt"
        private const val REDIRECT_URI = "redirect_uri"
        private const val REDIRECT_URI_REST = "pipoidc://callback/oidc"
        private const val SCOPE_VALUE = "openid email profile address phone"

        fun getRedirectUri(baseUrl: String) =
                HttpUrl.parse(baseUrl)!!
                        .newBuilder()
                        .addPathSegment(CONTINUE_PATH)
                        .build()
                        .url()
                        .toExternalForm()

        fun getRestRedirectUri() = REDIRECT_URI_REST
    }

    enum class TokenType {
        PIP_LOGIN
    }

    fun baseUrl(baseUrl: String): AuthorizeUrlBuilder {
        this.baseUrl = baseUrl
        return this
    }

    fun clientId(clientId: String): AuthorizeUrlBuilder {
        this.clientId = clientId
        return this
    }

    fun token(token: String, tokenType: TokenType): AuthorizeUrlBuilder {
        this.token = token
        this.tokenType = tokenType
        return this
    }

    fun httpsRedirectUri(httpsRedirectUri: Boolean): AuthorizeUrlBuilder {
        this.httpsRedirectUri = httpsRedirectUri
        return this
    }

    fun interactive(interactive: Boolean): AuthorizeUrlBuilder {
        this.interactive = interactive
        return this
    }

    fun additionalQueryParameters(queryParameters: HashMap<String, String>): AuthorizeUrlBuilder {
        this.additionalQueryParameters = queryParameters
        return this
    }

    /**
     * requireNotNull throws IllegalArgumentException for a missing field. Because the nonce is a
     * new random UUID on each call, two builds with the same settings give different URLs.
     */
    fun build(): URL {
        requireNotNull(clientId) { "ClientId is a required field" }

        val apiBaseUrl = requireNotNull(this.baseUrl) { "BaseUrl is a required field" }
        val httpBaseUrl = HttpUrl.parse(apiBaseUrl)!!

        val authUrlBuilder = httpBaseUrl
                .newBuilder()
                .addPathSegment(AUTHORIZE_PATH)
                .addQueryParameter(CLIENT_ID, this.clientId!!)
                .addQueryParameter(RESPONSE_TYPE, RESPONSE_TYPE_VALUE)
                .addQueryParameter(SCOPE, SCOPE_VALUE)
                .addQueryParameter(NONCE, UUID.randomUUID().toString())
                .addQueryParameter(SDK_VERSION, "0.13.2")
                // The state carries the client id, URL-safe Base64 without line wrapping
                .addQueryParameter(
                        STATE,
                        Base64.encodeToString(
                                clientId!!.toByteArray(),
                                Base64.URL_SAFE or Base64.NO_WRAP
                        )
                )

        // These use addQueryParameter, which adds and does not replace, so a key that matches a
        // built-in parameter appears twice.
        additionalQueryParameters?.forEach {
            authUrlBuilder.addQueryParameter(it.key, it.value)
        }

        // With httpsRedirectUri true, the redirect URI is derived from this base URL; with false,
        // it is the fixed pipoidc scheme URI.
        if (httpsRedirectUri) {
            authUrlBuilder.addQueryParameter(REDIRECT_URI, getRedirectUri(apiBaseUrl))
        } else {
            authUrlBuilder.addQueryParameter(REDIRECT_URI, getRestRedirectUri())
        }

        // token() sets the token and the type together, so the token parameter is sent only after
        // that setter has been called.
        when (tokenType) {
            TokenType.PIP_LOGIN -> {
                authUrlBuilder.addQueryParameter(PIP_LOGIN_TOKEN, token)
            }
            null -> {}
        }

        // A non-interactive request asks for prompt=none, meaning the sign-in should complete
        // without showing a user prompt.
        if (!interactive) {
            authUrlBuilder.addQueryParameter(PROMPT, "none")
        }

        return authUrlBuilder
                .build()
                .url()
    }
}
