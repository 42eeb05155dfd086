/*
 * Slows the UI thread on purpose. Once per PERIOD, the loop blocks it for the delay last set
 * through setDelay, a volatile field any thread may write. A zero or negative delay skips the
 * block.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Makes the UI thread slow on purpose: once a [PERIOD] it keeps it busy for the set delay. */
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  @Volatile
  private var uiDelay: Duration = Duration.ZERO

  fun setDelay(delay: Duration) {
    uiDelay = delay
  }

  fun launchUiDelaysProcessor(): Job = scope.launch {
    while (isActive) {
      // Read once per round, so a new delay takes effect from the next round.
      val busy = uiDelay
      // Thread.sleep, not delay, so the UI thread itself is held. With 300 ms set, a round takes
      // about 1.3 s.
      if (busy.isPositive()) withContext(Dispatchers.EDT) { Thread.sleep(busy.inWholeMilliseconds) }
      delay(PERIOD)
    }
  }

  companion object {
    val PERIOD: Duration = 1.seconds
  }
}
