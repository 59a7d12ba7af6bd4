/*
 * Preference store named "pip_preferences" that holds the sub value; each instance() call builds a
 * new wrapper over that same store.
 */
package com.velrotor.areader.auth

import com.velrotor.reader.Application
import com.velrotor.reader.base.preferences.Preferences

class DpgPipPref : Preferences(Application.getAppContext(), "pip_preferences") {
    companion object {
        fun instance() = DpgPipPref()
    }

    var sub: String? by key("sub", "")
}
