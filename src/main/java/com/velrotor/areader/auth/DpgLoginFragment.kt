/*
 * Login screen that starts DpgPipLoginWebViewActivity for a result and decodes the returned ID
 * token as a JWT. It stores the token's sub claim in DpgPipPref and signs in through the view
 * model with the email and sub claims. onCreateView restores the provisional item and the
 * alternative input from the launching intent or saved state. onViewCreated wires the sign-in
 * button and an optional external buy button. The stored sub is what DpgAuthenticateProvider later
 * appends and clears on logout.
 */
package com.velrotor.areader.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.auth0.android.jwt.JWT
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.utils.L
import com.velrotor.reader.login.StandardLoginFragment
import com.velrotor.reader.template.R
import com.velrotor.reader.ui.WebActivity
import com.velrotor.reader.utilities.ActivityUtility

import org.json.JSONException

class DpgLoginFragment : StandardLoginFragment() {

    private var loginFragmentView: View? = null
    private var mLoginButton: Button? = null
    private val TAG = "DpgLoginFragment"

    /**
     * Request code for the login activity; onActivityResult acts only on results carrying this
     * code.
     */
    private val PIP_AUTH = 4200

    private var externalBuyButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        loginFragmentView = inflater.inflate(R.layout.fragment_dpg_login, container, false)

        // The nullable cast lets a missing entry leave the provisional unset, but a value of any
        // other type would throw ClassCastException.
        val provisional = ActivityUtility.get(activity?.intent, savedInstanceState, "loginbuy.provisional_key") as ProvisionalKt.ProvisionalItem?
        viewModel.setProvisional(provisional)

        setAlternativeInputFromIntent(ActivityUtility.get(activity?.intent, savedInstanceState, "loginbuy.alternative_input_key"))
        return loginFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The safe call leaves mLoginButton null and the click unwired if the layout has no such
        // view.
        mLoginButton = view.findViewById<Button>(dk.velrotor.webview.R.id.sign_in_button)?.apply {
            setOnClickListener { signIn() }
        }

        externalBuyButton = view.findViewById<Button>(R.id.external_buy_button).apply {
            // The button is shown only when the URL resource is non-blank; otherwise it is GONE
            // and takes no space.
            this?.visibility = if (appResources.getString(R.string.loginbuy_external_buy_url).isNotBlank()) View.VISIBLE else View.GONE
        }

        externalBuyButton?.setOnClickListener {
            handleExternalBuyClick()
        }
    }

    private fun handleExternalBuyClick() {
        val url = appResources.getString(R.string.loginbuy_external_buy_url)
        // The boolean resource chooses between an in-app web view, titled with the sign_up string,
        // and the device browser.
        if (appResources.getBoolean(R.bool.loginbuy_external_buy_should_open_webview)) {
            WebActivity.openWebActivity(activity, url, appResources.getString(dk.velrotor.webview.R.string.sign_up))
        } else {
            WebActivity.startExternalBrowser(activity, url)
        }
    }

    private fun signIn() {

        val intent = Intent(context, DpgPipLoginWebViewActivity::class.java)
        // Launched from the host activity with PIP_AUTH as the request code.
        activity?.startActivityForResult(intent, PIP_AUTH)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes and cancelled results are ignored, and so are null data, a missing
        // token and a blank token.
        if (requestCode == PIP_AUTH && resultCode == Activity.RESULT_OK) {
            data?.let { intent ->
                intent.getStringExtra("pip_idtoken")?.let { pipIdtoken ->
                    if (!pipIdtoken.isBlank()) {
                        try {
                            // The email and sub claims come back as null if the token lacks them,
                            // and both are passed on as they are.
                            val jwt = JWT(pipIdtoken)
                            val email = jwt.getClaim("email").asString()
                            val sub = jwt.getClaim("sub").asString()

                            // Stored before signing in so the value is already there when
                            // DpgAuthenticateProvider.composeExtra reads it.
                            DpgPipPref.instance().sub = sub

                            viewModel.signIn(email, sub)
                        } catch (e: JSONException) {
                            L.d(TAG, "decode exception: ${e.localizedMessage}")
                        }
                    }
                }
            }
        }
    }
}
