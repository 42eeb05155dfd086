package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.flow.ConnectedProperty
import com.intellij.platform.split.connection.flow.ConnectionStatus
import java.io.IOException
import java.util.concurrent.BlockingDeque

internal val logger: Logger = Logger.getInstance("#com.intellij.platform.split.connection.network.quic")

/**
 * A byte stream over QUIC, driven by its own thread: bytes put into [toSendQueue] are sent, the peer's bytes arrive
 * in [receivedQueue], and an element put into [wakeupQueue] makes the thread look at the queues at once.
 */
internal abstract class QuicStreamTransport {
  abstract val name: String
  abstract val receivedQueue: BlockingDeque<ByteArray>
  abstract val toSendQueue: BlockingDeque<ByteArray>
  abstract val wakeupQueue: BlockingDeque<Boolean>
  abstract val connected: ConnectedProperty
}

/** The QUIC connection was closed before it was established. */
class QuicTimeoutException(message: String) : IOException(message)

/**
 * With no previous status the line shows only the new one; otherwise it shows "old -> new".
 */
internal fun describeStateChange(previous: ConnectionStatus?, new: ConnectionStatus): String =
  if (previous == null) "QUIC connection state: $new" else "QUIC connection state: $previous -> $new"
