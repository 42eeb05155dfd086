package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.quic.QuicheCommon.assertQuicheError
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.sun.jna.Pointer
import java.time.Duration

/** A native quiche configuration, passed to the connection as [pointer]. */
class QuicheConfig {
  /**
   * quiche_config_new returns null for an unsupported version, so construction fails rather than
   * keeping a null pointer.
   */
  val pointer: Pointer = Quiche.library.quiche_config_new(Quiche.PROTOCOL_VERSION)
                         ?: error("quiche does not support QUIC version ${Quiche.PROTOCOL_VERSION}")

  fun setCommonSensibleOptions(idleTimeout: Duration) {
    Quiche.library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
  }

  /** Sets the ALPN protocols, in the wire format: each one prefixed with its length. */
  fun setSupportedProtocols(protocols: Array<String>) {
    // For example, ["a", "bc"] becomes the five bytes 01 61 02 62 63.
    val wire = protocols.map { it.toByteArray() }.fold(ByteArray(0)) { all, proto -> all + proto.size.toByte() + proto }
    assertQuicheError("quiche_config_set_application_protos",
                      Quiche.library.quiche_config_set_application_protos(pointer, wire, wire.size.toNativeSize()).toLong())
  }
}
