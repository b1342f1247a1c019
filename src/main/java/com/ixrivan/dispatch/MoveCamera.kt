/*
 * Passes the camera name and direction unchanged to Api.ptz, returning its result.
 */
package com.ixrivan.dispatch

internal fun moveCamera(api: Api, name: String, dir: String) = api.ptz(name, dir)
