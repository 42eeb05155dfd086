package com.intellij.platform.split.connection.creation

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.channel.ChannelLink
import com.intellij.platform.split.connection.retry.FrameSender
import com.intellij.platform.split.connection.retry.NamedItem
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.nio.channels.ByteChannel

internal object LoggerHolder {
  val logger: Logger = Logger.getInstance(ConnectionAttempt::class.java)
}

/** A way to reach the peer; the transport registry connects through each registered one. */
interface Endpoint : NamedItem {
  val type: TransportType

  /** Opens a transport that lives on [lifetime]; null when there is none to open. */
  suspend fun connect(lifetime: LifetimeDefinition): ClientSession?
}

/**
 * An opened transport: its frame [channel], the [sender] over it, and the byte [transport] beneath,
 * whose parts live on [lifetime]; it ends when the transport is lost.
 */
class ClientSession(
  override val name: String,
  val channel: ChannelLink,
  val sender: FrameSender,
  val transport: ByteChannel,
  val lifetime: Lifetime,
) : NamedItem {
  /**
   * Volatile so a value set by initialize is seen on other threads. It is -1 until then, so
   * toString gives "name#-1".
   */
  @Volatile
  var sessionId: Int = -1
    private set

  /** Marks the session as the one of connection attempt [sessionId]. */
  fun initialize(sessionId: Int) {
    this.sessionId = sessionId
  }

  /**
   * For example, a session named tcp prints as tcp#3 after initialize(3).
   */
  override fun toString(): String = "$name#$sessionId"
}
