package com.velrotor.reader.base.authenticate

import android.app.Activity

import androidx.fragment.app.Fragment

interface AuthenticationProvider {
    sealed class ProviderName {
        object STANDARD : ProviderName()
        object DPG : ProviderName()
    }

    fun getLoginFragment(): Fragment

    /**
     * The extra query string appended to the sign-in request.
     */
    fun composeExtra(alternativeInput: String?): String?

    fun onLogout(activity: Activity)
}
