package com.ixrivan.dispatch

private data class Offer(val version: String, val note: String, val force: Boolean)
