/*
 * Reads strings and booleans by resource id from the given context.
 */
package com.velrotor.reader.base

import android.content.Context

class AppResources(private val context: Context) {
    fun getString(id: Int): String = context.getString(id)

    fun getBoolean(id: Int): Boolean = context.resources.getBoolean(id)
}
