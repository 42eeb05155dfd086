// Stand-in for the host platform's connection state kinds (com.jetbrains.rd.platform.codeWithMe.comms.state).
package com.jetbrains.rd.platform.codeWithMe.comms.state

sealed class ConnectionStateKind {
  object NotConnected : ConnectionStateKind()
  object Connecting : ConnectionStateKind()
  object Connected : ConnectionStateKind()
  data class Faulted(val reason: String? = null) : ConnectionStateKind()
  object Closed : ConnectionStateKind()
  object Declined : ConnectionStateKind()
  object Terminated : ConnectionStateKind()

  override fun toString(): String = javaClass.simpleName
}
