package com.intellij.platform.split.connection.network.turn

import java.time.Duration

/** The client side of a TURN allocation. */
class TurnClient {
  /** How long the server keeps the allocation, as it last said. */
  @Volatile
  var allocationLifetime: Duration = Duration.ZERO
    private set

  /**
   * Takes the seconds from the LIFETIME attribute. Until the first call, the lifetime reads as
   * zero.
   */
  fun updateAllocationLifetime(seconds: Int) {
    allocationLifetime = Duration.ofSeconds(seconds.toLong())
  }
}
