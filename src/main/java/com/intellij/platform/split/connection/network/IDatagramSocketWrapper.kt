package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/**
 * A datagram socket shared by several users: each one hears the packets of the peer it is interested in,
 * and the packets that no one asked for go to the remaining-packets handlers.
 */
interface IDatagramSocketWrapper {
  /** The address the socket is bound to; null once it is closed. */
  val localAddress: InetSocketAddress?

  fun send(bytes: ByteArray, address: InetSocketAddress)

  /** Hands every packet coming from [address] to [handler] while [lifetime] is alive. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /** Hands every packet that no specific-address handler takes to [handler] while [lifetime] is alive. */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)
}
