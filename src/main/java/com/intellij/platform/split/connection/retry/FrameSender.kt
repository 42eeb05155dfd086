package com.intellij.platform.split.connection.retry

import com.intellij.platform.split.connection.channel.ChannelLink
import com.intellij.platform.split.connection.channel.frame.ControlFrame
import com.intellij.platform.split.connection.channel.frame.Frame
import java.nio.channels.Channel
import kotlin.time.Duration

/** Sends frames over a transport, each after [pingDelay], the one-sided delay the debug tab sets. */
class FrameSender(private val channel: ChannelLink, private val transport: Channel) {
  /**
   * Volatile so a change from the debug tab applies to the next send on any thread.
   */
  @Volatile
  var pingDelay: Duration = Duration.ZERO

  val isConnected: Boolean get() = transport.isOpen

  fun send(frame: Frame) {
    // Blocks the calling thread. Delays under one millisecond round down to no sleep.
    if (pingDelay.isPositive()) Thread.sleep(pingDelay.inWholeMilliseconds)
    channel.send(frame)
  }

  suspend fun receive(): ControlFrame = channel.receive()
}
