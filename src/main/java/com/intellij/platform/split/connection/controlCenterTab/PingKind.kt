package com.intellij.platform.split.connection.controlCenterTab

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** The pings the tab shows: over the connection itself, and through the UI thread. */
enum class PingKind(val description: String) {
  DIRECT("direct"),
  UI("UI"),
}

/** The delay the frame sender can apply: whole milliseconds, not negative. */
fun toTransportDelay(delay: Duration): Duration = delay.inWholeMilliseconds.coerceAtLeast(0).milliseconds
