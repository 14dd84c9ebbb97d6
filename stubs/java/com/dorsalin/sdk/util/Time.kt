// Stand-in for the Dorsalin SDK's time helper (com.dorsalin.sdk.util.currentTimeSeconds).
package com.dorsalin.sdk.util

/** Unix time in seconds, with the milliseconds as the fraction. */
fun currentTimeSeconds(): Double = System.currentTimeMillis() / 1000.0
