package com.allavia.radioapps.ui.general

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key/value settings, kept in SharedPreferences.
 */
class AppPreferences private constructor(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    companion object {
        var shared: AppPreferences? = null
            private set

        fun initialise(context: Context) {
            shared = AppPreferences(context)
        }
    }

    fun getString(key: String, default: String?): String? {
        return preferences.getString(key, default)
    }

    fun setString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
