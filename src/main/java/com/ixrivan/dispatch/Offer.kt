/*
 * Holds an offered version, its note, and whether the offer is forced.
 */
package com.ixrivan.dispatch

internal data class Offer(val version: String, val note: String, val force: Boolean)
