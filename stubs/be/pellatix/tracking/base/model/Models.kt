// Stand-in for the DPG tracking SDK (be.pellatix.tracking), outside code that no registry serves:
// only the members that DPGTrackingSDK calls.
package be.pellatix.tracking.base.model

data class TrackingResponse(val message: String)

data class TrackingConsent(
    val analytics_er: Boolean,
    val analytics_sm: Boolean,
    val analytics_vi: Boolean,
    val analytics_mt: Boolean,
    val analytics_cn: Boolean,
    val analytics_ga: Boolean,
    val analytics_mp: Boolean,
    val analytics_ga4: Boolean,
    val analytics_tpm: Boolean,
    val analytics_tpmch: Boolean,
    val facebook_conversionAPI: Boolean,
    val facebook_conversionTrackingApi_apiKeyConfirmed: Boolean,
    val facebook_pixel: Boolean,
    val facebook_pixel_apiKeyConfirmed: Boolean,
    val facebook_lightweight: Boolean,
    val facebook_lightweight_apiKeyConfirmed: Boolean,
    val brightcove_dataplatform: Boolean,
    val brightcove_primetag: Boolean,
)
