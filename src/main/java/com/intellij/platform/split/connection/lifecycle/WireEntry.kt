package com.intellij.platform.split.connection.lifecycle

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.flow.ConnectedProperty
import com.intellij.platform.split.connection.flow.DisconnectedStatus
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

  class Info(val clientId: ClientId, val hostName: String, val name: String, val session: ClientSession?) {
    /** Bytes of update data kept for the client. */
    @Volatile
    var updateDataSize: Long = 0
  }

  class Transport(val lifetime: LifetimeDefinition)

  class Handle(val clientSession: ClientSession?) {
    val status = ConnectedProperty()
    val connected: IProperty<Boolean> = Property(false)
  }

  companion object {
    /** A wire over [session] that is connected until [transportLifetime] terminates. */
    fun create(clientId: ClientId, hostName: String, session: ClientSession?, transportLifetime: LifetimeDefinition): WireEntry {
      val handle = Handle(session)
      val entry = WireEntry(Wire(Info(clientId, hostName, session?.name ?: hostName, session), Transport(transportLifetime), handle))
      if (session != null) {
        handle.status.set(DisconnectedStatus)
        handle.connected.set(true)
      }
      transportLifetime.onTermination {
        handle.connected.set(false)
        handle.status.update(UnknownState)
      }
      return entry
    }
  }
}
