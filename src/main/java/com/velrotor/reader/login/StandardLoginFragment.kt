/*
 * Signs the user in with a typed name and password. The view model posts them as a form to the
 * sign-in URL from resources, together with any provisional item and the extra query string of the
 * current provider. A successful answer's body becomes the kept session and the activity closes
 * with RESULT_OK; a refused or failed request leaves the screen open and shows a toast.
 * setAlternativeInputFromIntent and setProvisional only take effect for sign-ins started after
 * them.
 */
package com.velrotor.reader.login

import android.app.Activity
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.velrotor.reader.Application
import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.ContextHolder
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.preferences.LoginPreferences
import com.velrotor.reader.template.R

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

open class StandardLoginFragment : Fragment() {
    /**
     * Each read makes a new AppResources over the application context.
     */
    val appResources: AppResources
        get() = ContextHolder.instance.appResources

    val viewModel = ViewModel()

    private var alternativeInput: String? = null

    fun setAlternativeInputFromIntent(alternativeInput: Any?) {
        // A value that is neither null nor a String throws ClassCastException here.
        this.alternativeInput = alternativeInput as String?
    }

    inner class ViewModel {
        private var provisional: ProvisionalKt.ProvisionalItem? = null

        fun setProvisional(provisional: ProvisionalKt.ProvisionalItem?) {
            this.provisional = provisional
        }

        /**
         * Sends the sign-in request off the main thread. On success the session is kept and the
         * activity closes with RESULT_OK; a refusal keeps the screen and tells the user.
         */
        fun signIn(username: String?, password: String?) {
            // The provider is read at each sign-in, so a provider installed after the fragment was
            // made is still used. requireActivity throws if the fragment is not attached.
            val provider = (requireActivity().application as Application).authenticateManager.currentProvider
            // Example: "a b", a null password and provisional "p-1" give
            // "username=a+b&password=&provisional=p-1", followed by the provider's extra.
            val body = "username=${encode(username)}&password=${encode(password)}" +
                (provisional?.let { "&provisional=${encode(it.id)}" } ?: "") +
                (provider.composeExtra(alternativeInput) ?: "")
            val request = Request.Builder()
                .url(appResources.getString(R.string.reader_sign_in_url))
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), body))
                .build()
            CoroutineScope(Dispatchers.IO).launch {
                val session = try {
                    // A non-2xx answer counts as a refusal. The body text of a 2xx answer is the
                    // session.
                    OkHttpClient().newCall(request).execute().use { if (it.isSuccessful) it.body()?.string() else null }
                } catch (e: IOException) {
                    null
                }
                withContext(Dispatchers.Main) {
                    // The scope is not tied to the fragment. If the fragment has left its activity
                    // by the time the answer arrives, nothing is saved or shown.
                    val activity = activity ?: return@withContext
                    if (session != null) {
                        LoginPreferences().session = session
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    } else {
                        Toast.makeText(activity, R.string.sign_in_refused, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        /**
         * null is sent as an empty value, so the field name is always present.
         */
        private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")
    }
}
