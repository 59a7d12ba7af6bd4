package com.velrotor.reader

import android.content.Context

import com.velrotor.reader.base.authenticate.AuthenticateManager
import com.velrotor.reader.login.StandardAuthenticationProvider

/**
 * The reader's application: holds the authentication manager and installs the provider that
 * registerAuthProvider chooses; flavours override it.
 */
open class Application : android.app.Application() {
    val authenticateManager = AuthenticateManager()

    override fun onCreate() {
        super.onCreate()
        appContext = this
        registerAuthProvider()
    }

    open fun registerAuthProvider() {
        authenticateManager.setAuthProvider(StandardAuthenticationProvider())
    }

    companion object {
        private lateinit var appContext: Context

        @JvmStatic
        fun getAppContext(): Context = appContext
    }
}
