package net.pellatix.pipoidcsdk.deeplink

import java.net.URL
import net.pellatix.pipoidcsdk.toQueryParameters

/**
 * The account verification URL of a verify-email deep link, to pass to PipOidc.verifyAccount.
 */
data class VerifyEmailDeepLinkResult(val verifyAccountUrl: URL)

/**
 * The login token of a continue-password-reset deep link, to pass to PipOidc.getLoginWebView with
 * TokenType.PIP_LOGIN.
 */
data class ContinuePasswordResetDeepLinkResult(val loginToken: String?)

class DeepLinkHandler {

    fun onReceivedVerifyEmailUrl(url: URL) =
        VerifyEmailDeepLinkResult(URL(queryParameters(url)[VERIFY_URL]))

    fun onReceivedContinuePasswordResetUrl(url: URL) =
        ContinuePasswordResetDeepLinkResult(queryParameters(url)[PIP_LOGIN_TOKEN])

    private fun queryParameters(url: URL) = (url.query ?: "").toQueryParameters()

    companion object {
        const val VERIFY_URL = "verify_url"
        const val PIP_LOGIN_TOKEN = "pip_login_token"
    }
}
