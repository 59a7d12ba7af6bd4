/*
 * Singleton tracker that starts the external tracking SDK once per process and pushes the user's
 * current consent to it on every initTrackingSDK call. It reads three consent groups from
 * ConsentPreferences through ConsentPreferencesHelper and maps them to a TrackingConsent in
 * constructTrackingConsent. It then applies that consent through InitConfigHandler.INSTANCE. The
 * alreadyStarted flag is the only mutable state, and it keeps a second InitConfigHandler from
 * being built.
 */
package com.velrotor.areader.analytics

import android.content.Context
import android.util.Log

import be.pellatix.tracking.TrackingResponseListener
import be.pellatix.tracking.base.model.TrackingConsent
import be.pellatix.tracking.base.model.TrackingResponse
import be.pellatix.tracking.config.Environment
import be.pellatix.tracking.config.InitConfigHandler
import be.pellatix.tracking.config.InitialisationOption
import be.pellatix.tracking.config.Platform

import com.velrotor.reader.Application
import com.velrotor.reader.base.AppResources
import com.velrotor.reader.base.ContextHolder
import com.velrotor.reader.base.preferences.ConsentPreferences
import com.velrotor.reader.base.tracking.AbstractTracker

object DPGTrackingSDK : AbstractTracker() {
    private const val TAG = "DPGTrackingSDK"
    @JvmStatic
    val instance: DPGTrackingSDK by lazy { DPGTrackingSDK }

    private val DPG_SDK_API_KEY = "YOUR_DPG_SDK_API_KEY"

    /**
     * Resolved lazily so the shared holder and the application context are read only on first use,
     * not when the object is loaded.
     */
    private val resources: AppResources by lazy { ContextHolder.instance.appResources }

    private val context: Context by lazy { Application.getAppContext() }

    /**
     * Set after the first InitConfigHandler is built; later calls skip construction and only
     * update consent.
     */
    private var alreadyStarted = false

    /**
     * Each read of trackingConsent queries the three groups again, so the result reflects any
     * change made since the last read.
     */
    class ConsentPreferencesHelper(private val consentPrefs: ConsentPreferences) {

        val trackingConsent: TrackingConsent
            get() = with(consentPrefs) {
                constructTrackingConsent(
                    isConsentGroupChecked("analytics"),
                    isConsentGroupChecked("tracking"),
                    isConsentGroupChecked("targeting")
                )
            }
    }

    @JvmStatic
    fun initTrackingSDK() {
        // Consent is read before the start check so that repeated calls still pass the latest
        // choices.
        val trackingConsent = ConsentPreferencesHelper(ConsentPreferences.instance()).trackingConsent
        // The options are only used by the constructor below, so CLEAR_CACHE takes effect only on
        // the first start.
        val options = mutableListOf(InitialisationOption.CLEAR_CACHE)
        if(!alreadyStarted) {
            // The new handler is not stored; consent is applied afterwards through
            // InitConfigHandler.INSTANCE.
            InitConfigHandler(
                context.applicationContext,
                Platform(configBasedOnFlavor),
                Environment.PRODUCTION,
                DPG_SDK_API_KEY,
                object : TrackingResponseListener {
                    // Every SDK response is logged only at verbose level and has no other effect.
                    override fun onEvent(event: TrackingResponse) {
                        Log.v(TAG, event.message)
                    }
                },
                options)
            alreadyStarted = true
        }

        Log.d(TAG, "Added (set) consent options to DPGTracker $this")
        // Runs on every call, including the first. If INSTANCE is null, the safe call skips it and
        // no consent is applied.
        InitConfigHandler.INSTANCE?.setConsent(trackingConsent)
    }

    /**
     * Returns the same fixed platform string, whatever the build flavor.
     */
    private val configBasedOnFlavor: String
        get() = "volkskrantnieuws"

    /**
     * The first parameter receives the "analytics" group. Example: tracking alone gives
     * analytics_er plus the three apiKeyConfirmed flags. Targeting alone gives analytics_er
     * through analytics_ga4, facebook_lightweight and both brightcove flags, while tpm, tpmch,
     * conversionAPI and pixel stay false.
     */
    private fun constructTrackingConsent(
        accessChecked: Boolean,
        trackingChecked: Boolean,
        targetingChecked: Boolean
    ): TrackingConsent {
        // Baseline with everything off except the three apiKeyConfirmed flags, which start true.
        var trackingConsent = TrackingConsent(
            analytics_er = false,
            analytics_sm = false,
            analytics_vi = false,
            analytics_mt = false,
            analytics_cn = false,
            analytics_ga = false,
            analytics_mp = false,
            analytics_ga4 = false,
            analytics_tpm = false,
            analytics_tpmch = false,
            facebook_conversionAPI = false,
            facebook_conversionTrackingApi_apiKeyConfirmed = true, //default API key
            facebook_pixel = false,
            facebook_pixel_apiKeyConfirmed = true, //default API key
            facebook_lightweight = false,
            facebook_lightweight_apiKeyConfirmed = true, //default API key
            brightcove_dataplatform = false,
            brightcove_primetag = false,
        )
        if (accessChecked) {
            trackingConsent = trackingConsent.copy(
                facebook_conversionTrackingApi_apiKeyConfirmed = true,
            )
        }
        if (trackingChecked) {
            trackingConsent = trackingConsent.copy(
                analytics_er = true,
            )
        }
        if (targetingChecked) {
            trackingConsent = trackingConsent.copy(
                analytics_er = true,
                analytics_sm = true,
                analytics_vi = true,
                analytics_mt = true,
                analytics_cn = true,
                analytics_ga = true,
                analytics_mp = true,
                analytics_ga4 = true,
                facebook_lightweight = true,
                brightcove_dataplatform = true,
                brightcove_primetag = true,
            )
        }
        // Only when both groups are checked does every field become true, including analytics_tpm,
        // analytics_tpmch, facebook_conversionAPI and facebook_pixel, which no single group sets.
        if(trackingChecked && targetingChecked) {
            trackingConsent = trackingConsent.copy(
                analytics_er = true,
                analytics_sm = true,
                analytics_vi = true,
                analytics_mt = true,
                analytics_cn = true,
                analytics_ga = true,
                analytics_mp = true,
                analytics_ga4 = true,
                analytics_tpm = true,
                analytics_tpmch = true,
                facebook_conversionAPI = true,
                facebook_conversionTrackingApi_apiKeyConfirmed = true,
                facebook_pixel = true,
                facebook_pixel_apiKeyConfirmed = true,
                facebook_lightweight = true,
                facebook_lightweight_apiKeyConfirmed = true,
                brightcove_dataplatform = true,
                brightcove_primetag = true,
            )
        }
        return trackingConsent
    }

}
