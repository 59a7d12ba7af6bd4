package com.velrotor.reader.base.authenticate

import io.reactivex.rxjava3.subjects.PublishSubject

class AuthenticateManager {
    /**
     * Emits the name of the provider that the app should swap to.
     */
    val swapAuthProviderStream: PublishSubject<AuthenticationProvider.ProviderName> = PublishSubject.create()

    lateinit var currentProvider: AuthenticationProvider
        private set

    fun setAuthProvider(provider: AuthenticationProvider) {
        currentProvider = provider
    }
}
