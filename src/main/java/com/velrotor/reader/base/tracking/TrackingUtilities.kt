package com.velrotor.reader.base.tracking

import android.content.Context

object TrackingUtilities {
    val trackers = mutableSetOf<AbstractTracker>()

    /**
     * Loads the tracker class by name, keeps its static instance and runs its static
     * initTrackingSDK().
     */
    fun setupCustomTrackerByName(context: Context, className: String) {
        val trackerClass = Class.forName(className, true, context.classLoader)
        trackers += trackerClass.getMethod("getInstance").invoke(null) as AbstractTracker
        trackerClass.getMethod("initTrackingSDK").invoke(null)
    }
}
