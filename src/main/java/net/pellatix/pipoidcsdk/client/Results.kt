package net.pellatix.pipoidcsdk.client

import java.io.Serializable

/**
 * The end of a login: the id token, or the error code and its description.
 */
sealed class LoginResult {
    data class Success(val idToken: String) : LoginResult()
    data class Error(val errorCode: String, val errorMessage: String) : LoginResult()
}

/**
 * An account verification ends as a login does: with an id token or an error.
 */
typealias VerifyResult = LoginResult

/**
 * The device code that the TV login polls with, the user code and the address where the user
 * enters it, and the polling interval in seconds.
 */
data class AuthorizeResponse(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val interval: Int
) : Serializable
