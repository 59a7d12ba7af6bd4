package net.pellatix.pipoidcsdk.service

/**
 * Handed in by the SDK's caller through PipOidc.Builder to receive the analytics events.
 */
interface AnalyticsDelegate {
    fun onAnalyticsEvent(data: List<Any>)
}
