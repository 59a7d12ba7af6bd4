/*
 * Writes a debug message to the Android log under the given tag.
 */
package com.velrotor.reader.base.utils

import android.util.Log

object L {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
