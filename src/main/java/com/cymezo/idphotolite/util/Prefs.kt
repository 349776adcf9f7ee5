/*
 * Thin wrapper over one private SharedPreferences file, looked up through App.context() on each
 * call. Writes use apply, so later reads see them at once while the disk write runs in the
 * background. getToken falls back to DEFAULT_TOKEN until setToken has run.
 */
package com.cymezo.idphotolite.util

import android.content.Context
import android.content.SharedPreferences
import com.cymezo.idphotolite.App

/**
 * The app's key-value settings ("host", "Userid", "uuid", the token). A key never written reads
 * as "".
 */
object Prefs {
    private const val NAME = "prefs"
    private const val TOKEN = "token"
    /** What SettingActivity's "恢复" writes back: the token that the app starts with. */
    const val DEFAULT_TOKEN = "placeholder"

    private fun prefs(): SharedPreferences =
        App.context().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun get(key: String): String = prefs().getString(key, "") ?: ""

    fun put(key: String, value: String) {
        prefs().edit().putString(key, value).apply()
    }

    fun getToken(): String = prefs().getString(TOKEN, DEFAULT_TOKEN) ?: DEFAULT_TOKEN

    fun setToken(token: String) = put(TOKEN, token)
}
