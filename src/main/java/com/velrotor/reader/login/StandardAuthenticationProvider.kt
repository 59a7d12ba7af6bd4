package com.velrotor.reader.login

import android.app.Activity

import androidx.fragment.app.Fragment

import com.velrotor.reader.base.authenticate.AuthenticationProvider
import com.velrotor.reader.base.preferences.LoginPreferences

import java.net.URLEncoder

open class StandardAuthenticationProvider : AuthenticationProvider {
    override fun getLoginFragment(): Fragment = StandardLoginFragment()

    /**
     * The alternative input as a query parameter when there is one, else an empty string.
     */
    override fun composeExtra(alternativeInput: String?): String? =
        alternativeInput?.let { "&alternative_input=" + URLEncoder.encode(it, "UTF-8") } ?: ""

    override fun onLogout(activity: Activity) {
        LoginPreferences().session = null
    }
}
