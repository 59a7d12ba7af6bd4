package com.velrotor.reader.base.preferences

import android.content.Context
import android.content.SharedPreferences

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class Preferences(context: Context, name: String) {
    protected val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * A String property stored under name; setting null removes it, so it reads as default again.
     */
    fun key(name: String, default: String?) = object : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? = preferences.getString(name, default)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            preferences.edit().putString(name, value).apply()
        }
    }
}
