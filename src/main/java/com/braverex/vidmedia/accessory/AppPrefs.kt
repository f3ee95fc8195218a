package com.braverex.vidmedia.accessory

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes the app's settings in the preference file named by Constants.PREFERENCE. An
 * unset string reads as "" and an unset flag as false.
 */
class AppPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(Constants.PREFERENCE, Context.MODE_PRIVATE)

    /**
     * The elvis keeps the result non-null for Kotlin callers.
     */
    fun getString(key: String): String = prefs.getString(key, "") ?: ""

    fun putString(key: String, value: String) {
        // apply writes in the background, and a read right after sees the new value from memory.
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    companion object {
        /**
         * Builds a new wrapper on each call; the preference file behind it is shared.
         */
        fun getInstance(context: Context): AppPrefs = AppPrefs(context)
    }
}
