package com.intellij.platform.split.connection.network.quic

/** A STUN or TURN server; the protocol's default port applies when [port] is not given. */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  val portNotNull: Int get() = port ?: protocol.defaultPort

  /**
   * Always prints a port: STUN for host h without a port gives "stun:h:3478".
   */
  override fun toString(): String = "${protocol.name.lowercase()}:$host:$portNotNull"

  enum class Protocol(val defaultPort: Int) {
    STUN(3478),
    TURN(3478),
  }
}
