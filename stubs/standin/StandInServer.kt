// Stand-in for the sign-in services that are not rebuilt here: the OIDC identity server of the
// PipOidc SDK and the reader's sign-in service, one plain HTTP server on localhost (JDK
// com.sun.net.httpserver) holding the accounts given at its start.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class StandInServer(port: Int, private val accounts: List<Account>) {
    data class Account(val loginToken: String, val verificationCode: String, val email: String, val sub: String)

    private class Device(val deviceCode: String, val userCode: String, var account: Account? = null)

    private val devices = CopyOnWriteArrayList<Device>()

    /**
     * The form bodies of the reader's sign-in requests, in the order they came.
     */
    val signIns = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /**
     * Activates a device login's user code with a login token, as the user's other device does.
     */
    fun activate(userCode: String, loginToken: String): Boolean {
        val account = accounts.find { it.loginToken == loginToken } ?: return false
        val device = devices.find { it.userCode == userCode } ?: return false
        device.account = account
        return true
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val parameters = parse(exchange.requestURI.rawQuery) + parse(body)
        when (exchange.requestURI.path) {
            "/authorize" -> {
                // Only the non-interactive login (prompt=none) is served: a redirect whose fragment
                // carries the state and the id_token, or the error.
                val account = accounts.find { it.loginToken == parameters["pip_login_token"] }
                val result = if (account != null) {
                    exchange.responseHeaders.add("Set-Cookie", "x-oidcp-logintype=pip; Path=/")
                    "id_token=${idToken(account)}"
                } else {
                    "error=login_required&error_description=" + encode("The user is not signed in")
                }
                exchange.responseHeaders.add("Location", "${parameters["redirect_uri"]}#state=${encode(parameters["state"])}&$result")
                reply(exchange, 302, "")
            }
            "/verify" -> tokenReply(exchange, accounts.find { it.verificationCode == parameters["code"] }, "invalid_code")
            "/device/code" -> {
                val device = Device(UUID.randomUUID().toString(), UUID.randomUUID().toString().take(8).uppercase())
                devices += device
                val verificationUri = "http://${exchange.requestHeaders.getFirst("Host")}/device"
                // The device reply has a fixed polling interval of one second and no expires_in,
                // which RFC 8628 requires in a device authorization response.
                reply(exchange, 200, """{"device_code":"${device.deviceCode}","user_code":"${device.userCode}","verification_uri":"$verificationUri","interval":1}""")
            }
            "/device" -> {
                val activated = activate(parameters["user_code"] ?: "", parameters["pip_login_token"] ?: "")
                reply(exchange, if (activated) 200 else 400, if (activated) "activated" else "unknown user code or login token")
            }
            "/token" -> {
                val device = devices.find { it.deviceCode == parameters["device_code"] }
                tokenReply(exchange, device?.account, if (device == null) "expired_token" else "authorization_pending")
            }
            "/signin" -> {
                signIns += body
                val accepted = !parameters["username"].isNullOrBlank() && !parameters["password"].isNullOrBlank()
                reply(exchange, if (accepted) 200 else 401, if (accepted) UUID.randomUUID().toString() else "refused")
            }
            else -> reply(exchange, 404, "not found")
        }
    }

    private fun tokenReply(exchange: HttpExchange, account: Account?, error: String) {
        if (account != null) reply(exchange, 200, """{"id_token":"${idToken(account)}"}""")
        else reply(exchange, 400, """{"error":"$error","error_description":"No id token for this request: $error"}""")
    }

    /**
     * An unsigned JWT with the account's email and sub.
     */
    private fun idToken(account: Account): String {
        val base64 = Base64.getUrlEncoder().withoutPadding()
        // The header says alg none, and the token ends with a trailing dot and no signature.
        // OpenID Connect, by contrast, requires ID tokens returned from the authorization endpoint
        // to be signed.
        val header = """{"alg":"none","typ":"JWT"}"""
        val payload = """{"email":"${account.email}","sub":"${account.sub}"}"""
        return base64.encodeToString(header.toByteArray()) + "." + base64.encodeToString(payload.toByteArray()) + "."
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parse(form: String?) = (form ?: "").split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")
}
