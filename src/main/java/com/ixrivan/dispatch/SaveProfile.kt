/*
 * Sends the current state values to Api.profile, trimming the free-text fields but passing gender
 * and avatar through untouched.
 */
package com.ixrivan.dispatch

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * A name of "  a b " is sent as "a b"; every value is read once, before the request starts.
 */
suspend fun saveProfile(
    api: Api,
    name: MutableState<String>,
    gender: MutableState<String>,
    org: MutableState<String>,
    post: MutableState<String>,
    phone: MutableState<String>,
    avatar: MutableState<String>
): JSONObject =
    api.profile(
        name = name.value.trim(),
        gender = gender.value,
        org = org.value.trim(),
        post = post.value.trim(),
        phone = phone.value.trim(),
        avatar = avatar.value
    )
