// Stand-in for the host IDE's text formatting helpers (com.intellij.openapi.util.text).
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  /** Such as "1 h 2 m 3 s 40 ms"; zero parts are left out. */
  @JvmStatic
  fun formatDuration(duration: Duration): String {
    val parts = listOf(duration.toHours() to "h", duration.toMinutesPart().toLong() to "m",
                       duration.toSecondsPart().toLong() to "s", duration.toMillisPart().toLong() to "ms")
      .filter { it.first != 0L }
    return if (parts.isEmpty()) "0 ms" else parts.joinToString(" ") { "${it.first} ${it.second}" }
  }
}
