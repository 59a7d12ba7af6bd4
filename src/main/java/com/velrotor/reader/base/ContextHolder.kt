/*
 * A single shared holder whose appResources wraps the application context anew on each read.
 */
package com.velrotor.reader.base

import com.velrotor.reader.Application

class ContextHolder private constructor() {
    val appResources: AppResources
        get() = AppResources(Application.getAppContext())

    companion object {
        val instance = ContextHolder()
    }
}
