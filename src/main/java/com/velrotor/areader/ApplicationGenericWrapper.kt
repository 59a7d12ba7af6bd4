/*
 * Application entry point that installs DpgAuthenticateProvider as the active authentication
 * provider and switches to a plain StandardAuthenticationProvider whenever the swap stream emits
 * STANDARD. onCreate also hands TrackingUtilities the fully qualified class name of
 * DPGTrackingSDK, so moving or renaming that object means updating DPG_TRACKER to match.
 */
package com.velrotor.areader

import com.velrotor.areader.auth.DpgAuthenticateProvider
import com.velrotor.reader.Application
import com.velrotor.reader.base.authenticate.AuthenticationProvider
import com.velrotor.reader.base.modules.factory.TabBarItemFactory
import com.velrotor.reader.base.modules.factory.VLModuleFactory
import com.velrotor.reader.base.tracking.TrackingUtilities
import com.velrotor.reader.login.StandardAuthenticationProvider

import dagger.hilt.android.HiltAndroidApp

import javax.inject.Inject

@HiltAndroidApp(Application::class)
class ApplicationGenericWrapper : Hilt_ApplicationGenericWrapper() {
    @Inject lateinit var tabBarItemFactory: TabBarItemFactory
    @Inject lateinit var vlModuleFactory: VLModuleFactory

    private val DPG_TRACKER = "com.velrotor.areader.analytics.DPGTrackingSDK"

    private val DPG_SDK_API_KEY = "YOUR_DPG_SDK_API_KEY"

    override fun onCreate() {
        super.onCreate()
        // The subscription is never disposed, so it lasts as long as the process. Any provider
        // name other than STANDARD is ignored and the current provider stays in place.
        authenticateManager.swapAuthProviderStream.subscribe {
            if (it is AuthenticationProvider.ProviderName.STANDARD)
                authenticateManager.setAuthProvider(StandardAuthenticationProvider())
        }

        TrackingUtilities.setupCustomTrackerByName(this, DPG_TRACKER)
    }
    /**
     * Sets DpgAuthenticateProvider as the provider to start with; the swap subscription in
     * onCreate can later replace it with the standard one.
     */
    override fun registerAuthProvider() {

        authenticateManager.setAuthProvider(DpgAuthenticateProvider())
    }

}
