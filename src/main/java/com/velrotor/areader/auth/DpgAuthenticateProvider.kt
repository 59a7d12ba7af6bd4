/*
 * Extends the standard authentication provider with its own login screen and the stored sub value.
 * composeExtra appends that value as a query parameter, and logout clears it.
 */
package com.velrotor.areader.auth

import android.app.Activity

import androidx.fragment.app.Fragment

import com.velrotor.reader.login.StandardAuthenticationProvider

class DpgAuthenticateProvider : StandardAuthenticationProvider() {

    private val dpgPipPref: DpgPipPref by lazy { DpgPipPref.instance() }

    override fun getLoginFragment(): Fragment {
        return DpgLoginFragment()
    }

    /**
     * Example: a base result of "a=1" and a stored sub of "x" give "a=1&sub=x". A null or blank
     * sub leaves the base result unchanged.
     */
    override fun composeExtra(alternativeInput: String?): String? {
        var composeExtra = super.composeExtra(alternativeInput)
        dpgPipPref.sub?.let{
            if (!it.isBlank()) {
                composeExtra += "&sub=$it"
            }
        }
        return composeExtra
    }

    override fun onLogout(activity: Activity) {
        super.onLogout(activity)
        dpgPipPref.sub = null
    }
}
