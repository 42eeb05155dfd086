package com.intellij.platform.split.connection.lifecycle

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.flow.ConnectedProperty
import com.intellij.platform.split.connection.flow.EstablishedStatus
import com.intellij.platform.split.connection.flow.UnknownState
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

internal object ConnectionLog {
  private val logger = Logger.getInstance(ClientConnectionRegistry::class.java)

  fun logger(): Logger = logger
}

/** One client's wire in the [ClientConnectionRegistry]. */
internal class WireEntry(val connection: Wire) {
  /** Epoch milliseconds of the client's last message; null until one is stamped. */
  @Volatile
  var lastMessageTimestamp: Long? = null

  class Wire(val info: Info, val transport: Transport, val handle: Handle)

  /**
   * session reads through the handle, so it gives whichever session was attached last.
   */
  class Info(val clientId: ClientId, val hostName: String, val name: String, private val handle: Handle) {
    /** The session the wire runs over now. */
    val session: ClientSession? get() = handle.clientSession

    /** Bytes of update data kept for the client. */
    @Volatile
    var updateDataSize: Long = 0
  }

  class Transport(val lifetime: LifetimeDefinition)

  class Handle {
    val status = ConnectedProperty()
    val connected: IProperty<Boolean> = Property(false)

    /** The session the wire runs over now; null before the first is attached. */
    @Volatile
    var clientSession: ClientSession? = null
      private set

    /** Follows [session]: connected and established until its transport is lost, then neither until the next attach. */
    fun attach(session: ClientSession) {
      clientSession = session
      status.reset()
      status.set(EstablishedStatus)
      connected.set(true)
      session.lifetime.onTermination {
        // A lost session that has since been replaced must not mark the newer one as down.
        if (clientSession === session) {
          connected.set(false)
          status.set(UnknownState)
        }
      }
    }
  }

  companion object {
    /** A wire over [session], following the sessions attached to its handle, until [transportLifetime] terminates. */
    fun create(clientId: ClientId, hostName: String, session: ClientSession?, transportLifetime: LifetimeDefinition): WireEntry {
      val handle = Handle()
      // The wire's name comes from the first session, or from the host name when there is none.
      // Later attaches do not change it.
      val entry = WireEntry(Wire(Info(clientId, hostName, session?.name ?: hostName, handle), Transport(transportLifetime), handle))
      if (session != null) handle.attach(session)
      // The end of the transport lifetime marks the wire down, whatever session is attached.
      transportLifetime.onTermination {
        handle.connected.set(false)
        handle.status.update(UnknownState)
      }
      return entry
    }
  }
}
