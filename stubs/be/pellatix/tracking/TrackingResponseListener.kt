// Stand-in for the DPG tracking SDK (be.pellatix.tracking), outside code that no registry serves:
// only the members that DPGTrackingSDK calls.
package be.pellatix.tracking

import be.pellatix.tracking.base.model.TrackingResponse

interface TrackingResponseListener {
    fun onEvent(event: TrackingResponse)
}
