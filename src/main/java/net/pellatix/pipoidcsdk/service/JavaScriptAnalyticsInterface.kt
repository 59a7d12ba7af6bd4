/*
 * Lets JavaScript in a web view pass a JSON analytics payload, which is parsed with Moshi and
 * forwarded to the optional delegate.
 */
package net.pellatix.pipoidcsdk.service

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import net.pellatix.pipoidcsdk.PipOidc.LOG_TAG

class JavaScriptAnalyticsInterface(
    private val mContext: Context,
    private val analyticsDelegate: AnalyticsDelegate?
) {

    private val adapter: JsonAdapter<Any> = Moshi.Builder().build().adapter(Any::class.java)

    @JavascriptInterface
    fun sendAnalytics(analyticsData: String?) {
        try {
            analyticsData?.let {
                // A JSON value that is not an array becomes an empty list and is still delivered;
                // malformed JSON is only logged below.
                val data = (adapter.fromJson(it) as? List<Any>) ?: listOf()
                analyticsDelegate?.onAnalyticsEvent(data)
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception while sending analyticsData to analyticsDelegate: ${e.message}", e)
        }
    }
}
