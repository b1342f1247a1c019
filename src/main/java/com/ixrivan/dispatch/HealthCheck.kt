/*
 * Suspends on api.health() and hands its Boolean result straight back.
 */
package com.ixrivan.dispatch

internal suspend fun healthCheck(api: Api): Boolean = api.health()
