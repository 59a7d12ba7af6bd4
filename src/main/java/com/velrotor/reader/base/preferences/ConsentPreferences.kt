package com.velrotor.reader.base.preferences

import com.velrotor.reader.Application

/**
 * The consent groups that the consent screen stores, each a Boolean under the group's name.
 */
class ConsentPreferences : Preferences(Application.getAppContext(), "consent_preferences") {
    companion object {
        fun instance() = ConsentPreferences()
    }

    fun isConsentGroupChecked(group: String) = preferences.getBoolean(group, false)
}
