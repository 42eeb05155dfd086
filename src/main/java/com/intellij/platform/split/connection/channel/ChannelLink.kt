/*
 * Declares ChannelLink, the frame-level view of one transport: sending, subscribing with a
 * predicate, error callbacks and suspending reads of control frames. It also holds two thin
 * holders that pair a name with a shared flow or a channel. Closing a flow holder only logs the
 * cause.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.channel.frame.ControlFrame
import com.intellij.platform.split.connection.channel.frame.Frame
import com.intellij.platform.split.connection.retry.NamedItem
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableSharedFlow

internal val logger: Logger = Logger.getInstance("#com.intellij.platform.split.connection.channel")

/**
 * A second logger keyed by the SplitChannel class, separate from the category logger above.
 */
internal val LOG: Logger = Logger.getInstance(SplitChannel::class.java)

/** Frames in both directions over one transport. */
interface ChannelLink : NamedItem {
  fun send(frame: Frame)
  fun subscribe(lifetime: Lifetime, predicate: (Frame) -> Boolean, action: (Frame) -> Unit)
  fun onError(lifetime: Lifetime, action: (Throwable) -> Unit)
  fun close()
  suspend fun receive(): ControlFrame
  fun start()
}

internal class FlowWrapper<T>(val name: String, val flow: MutableSharedFlow<T>) {
  fun close(cause: Throwable?) = logger.debug("$name is closed: $cause")
}

internal class ChannelWrapper<T>(val name: String, val channel: Channel<T>) {
  /**
   * Hands out the wrapped channel itself, so reading from it consumes the same elements.
   */
  fun readFrame(): ReceiveChannel<T> = channel
}
