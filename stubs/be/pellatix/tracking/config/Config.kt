// Stand-in for the DPG tracking SDK (be.pellatix.tracking), outside code that no registry serves:
// only the members that DPGTrackingSDK calls. It keeps the consent it is given and reports it to
// the listener; it sends nothing anywhere.
package be.pellatix.tracking.config

import android.content.Context

import be.pellatix.tracking.TrackingResponseListener
import be.pellatix.tracking.base.model.TrackingConsent
import be.pellatix.tracking.base.model.TrackingResponse

enum class Environment { PRODUCTION }

enum class InitialisationOption { CLEAR_CACHE }

data class Platform(val name: String)

class InitConfigHandler(
    context: Context,
    val platform: Platform,
    val environment: Environment,
    apiKey: String,
    private val listener: TrackingResponseListener,
    val options: List<InitialisationOption>
) {
    var trackingConsent: TrackingConsent? = null
        private set

    init {
        INSTANCE = this
    }

    fun setConsent(consent: TrackingConsent) {
        trackingConsent = consent
        listener.onEvent(TrackingResponse("consent set: $consent"))
    }

    companion object {
        var INSTANCE: InitConfigHandler? = null
            private set
    }
}
