package com.ixrivan.dispatch

import android.content.Context

/** The saved server, session and push token, kept in SharedPreferences. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("dispatch", Context.MODE_PRIVATE)
    var base: String
        get() = sp.getString("base", "").orEmpty()
        set(value) = sp.edit().putString("base", value).apply()
    var token: String
        get() = sp.getString("token", "").orEmpty()
        set(value) = sp.edit().putString("token", value).apply()
    var userJson: String
        get() = sp.getString("user", "").orEmpty()
        set(value) = sp.edit().putString("user", value).apply()
    var pushToken: String
        get() = sp.getString("push", "").orEmpty()
        set(value) = sp.edit().putString("push", value).apply()

    fun clearSession() = sp.edit().remove("token").remove("user").apply()
}
