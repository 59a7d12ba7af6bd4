package com.velrotor.reader.base.preferences

import com.velrotor.reader.Application

/**
 * The kept login: the session that the sign-in service gave, empty when logged out.
 */
class LoginPreferences : Preferences(Application.getAppContext(), "login_preferences") {
    var session: String? by key("session", "")
}
