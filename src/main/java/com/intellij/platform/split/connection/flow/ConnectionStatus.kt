package com.intellij.platform.split.connection.flow

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

internal val logger: Logger = Logger.getInstance("#com.intellij.platform.split.connection.flow")

/**
 * Status of a transport, see [ConnectedProperty] for the transitions between the cases.
 */
sealed class ConnectionStatus(val code: Int) {
  typealias Initial = ConnectingState
  typealias Unknown = UnknownState

  // The codes 0, 1, 3 and 4 given below are the ordinals of CONNECTING, CONNECTED, ESTABLISHED and
  // ERROR in ConnectionState.
  val state: ConnectionState get() = StateLookup.findState(code)

  override fun toString(): String = state.name

  companion object {
    val UNKNOWN: ConnectionStatus get() = UnknownState

    /**
     * Written only by report. Volatile so a failure reported on one thread is seen by current on
     * others.
     */
    @Volatile
    private var reported: ConnectionStatus? = null

    /** The status of the connection as last reported; the start state until a report. */
    fun current(): ConnectionStatus? = reported ?: ConnectingState

    /** Reports a failure: it becomes the current status. */
    fun report(failure: String) {
      logger.warn(failure)
      reported = ErrorStatus(IllegalStateException(failure))
    }
  }
}

/** The status a transport starts in, before its connection is established. */
object ConnectingState : ConnectionStatus(0) {
  val DEFAULT: ConnectionStatus get() = this
}

object ConnectedStatus : ConnectionStatus(1)

/** Established: the transport's streams can be read; a close takes it to [UnknownState]. */
object EstablishedStatus : ConnectionStatus(3)

class ErrorStatus(val throwable: Throwable) : ConnectionStatus(4) {
  override fun toString(): String = "${state.name}: $throwable"
}

enum class ConnectionState { CONNECTING, CONNECTED, UNKNOWN, ESTABLISHED, ERROR }

/** Streams the values of a [ConnectedProperty]: the current one, then each change. */
internal class ConnectionFlow(private val property: ConnectedProperty) : Flow<ConnectionStatus> {
  override suspend fun collect(collector: FlowCollector<ConnectionStatus>) {
    val definition = LifetimeDefinition()
    try {
      callbackFlow {
        // The unlimited buffer means trySend never fails here, so no change is dropped when the
        // collector is slow.
        property.advise(definition) { trySend(it) }
        awaitClose()
      }.buffer(Channel.UNLIMITED).collect(collector)
    }
    finally {
      // Ends the subscription whether collection completes, fails or is cancelled, so the property
      // keeps no stale handler.
      definition.terminate()
    }
  }
}
