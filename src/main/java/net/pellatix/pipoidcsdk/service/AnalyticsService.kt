/*
 * Builds one identity analytics event from a cookie string, pairing its login-type value with the
 * client id for the optional delegate.
 */
package net.pellatix.pipoidcsdk.service

class AnalyticsService(private val analyticsDelegate: AnalyticsDelegate?) {

    fun publishLoginTypeEvent(cookieString: String?, clientId: String) : Boolean {
        // Example: x-oidcp-user=123456; x-oidcp-logintype=gigya;
        val cookies = cookieString?.split(";")?.map {
            it.split("=").map { x -> x.trim() }
        }?.associate {
            // A part without "=" maps its name to itself, and a repeated name keeps its last
            // value.
            it.first() to it.last()
        }
        val loginType = cookies?.get(LOGIN_TYPE_COOKIE) ?: return false

        analyticsDelegate?.onAnalyticsEvent(
            listOf(
                mapOf(
                    IDENTITY to
                            mapOf(
                                CLIENT_ID to clientId,
                                LOGIN_TYPE to loginType
                            )
                )
            )
        )
        // True even with a null delegate; false only when no login-type cookie was found.
        return true
    }

    companion object {
        const val LOGIN_TYPE_COOKIE = "x-oidcp-logintype"
        const val CLIENT_ID = "client_id"
        const val LOGIN_TYPE = "login_type"
        const val IDENTITY = "identity"
    }
}
