/*
 * An empty base type for the trackers that TrackingUtilities keeps.
 */
package com.velrotor.reader.base.tracking

abstract class AbstractTracker
