package com.intellij.platform.split.connection.core.settings

import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * The settings of the connection machinery; the debug tab changes some of them at run time.
 */
object ConnectionSettings {
  /**
   * Returns the object itself, so code written against an instance reads the same properties.
   */
  val settings: ConnectionSettings get() = this

  /** How often the periodic checks run, and how long a stopping loop gets to finish. */
  val pollInterval = Property(500.milliseconds)
  val creationTimeout = Property(10.seconds)
  val verifyTimeout = Property(5.seconds)
  /**
   * 64 MiB: 64 × 1024 × 1024 = 67,108,864 bytes.
   */
  val maxRememberedBytes = Property(64L * 1024 * 1024)

  val idleTimeout = Property(30.seconds)
  val pingsInterval = Property(1.seconds)
  val transportLifetimeTerminationDelay = Property(5.seconds)

  /**
   * The debug tab's state looks up its defaults by these keys, so they must stay in step with the
   * properties above.
   */
  const val idleTimeoutKey = "connection.idle.timeout"
  const val pingsIntervalKey = "connection.pings.interval"
  const val transportLifetimeTerminationDelayKey = "connection.transport.lifetime.termination.delay"

  fun setIdleTimeout(value: Duration) = idleTimeout.set(value)
  fun setPingsInterval(value: Duration) = pingsInterval.set(value)
  fun setTransportLifetimeTerminationDelay(value: Duration) = transportLifetimeTerminationDelay.set(value)
}
