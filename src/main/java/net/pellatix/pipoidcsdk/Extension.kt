package net.pellatix.pipoidcsdk

import android.content.Context
import android.net.ConnectivityManager
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hops to the main thread so the callback can touch UI; the call suspends until the callback
 * returns.
 */
suspend inline fun onErrorCallback(
    responseCode: Int,
    errorMessage: String,
    crossinline errorCallback: ((errorMessage: String, errorCode: Int?) -> Unit)
) {
    withContext(Dispatchers.Main) {
        errorCallback(errorMessage, responseCode)
    }
}

suspend inline fun onErrorCallback(
    errorCode: String?,
    errorMessage: String,
    crossinline errorCallback: ((errorMessage: String, errorCode: String?) -> Unit)
) {
    withContext(Dispatchers.Main) {
        errorCallback(errorMessage, errorCode)
    }
}

fun Context?.isOnline(): Boolean {
    // A null Context, or one without a connectivity manager, counts as offline.
    val connectivityManager = this?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false

    val activeNetwork = connectivityManager.activeNetworkInfo
    // No active network yields false rather than null.
    return activeNetwork?.isConnected == true
}

/**
 * Reads "a=1&b=2" (a query or a URL fragment) into a map, each name and value URL-decoded as UTF-8.
 */
fun String.toQueryParameters(): Map<String, String> = split("&").associate {
    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
}
