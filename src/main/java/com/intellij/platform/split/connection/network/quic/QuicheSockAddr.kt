package com.intellij.platform.split.connection.network.quic

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A native `struct sockaddr` at [quicheSockAddr], [nativeSize] bytes long (its `socklen_t`). */
class QuicheSockAddr internal constructor(bytes: ByteArray) {
  val quicheSockAddr: Pointer = Memory(bytes.size.toLong()).apply { write(0, bytes, 0, bytes.size) }
  val nativeSize: Int = bytes.size

  fun size(): Int = nativeSize
}

private const val AF_INET: Short = 2
private const val AF_INET6: Short = 10

/** This address as a Linux `sockaddr_in` or `sockaddr_in6`: family in host order, port and address in network order. */
fun InetSocketAddress.getQuicheSockAddr(): QuicheSockAddr {
  val ip = address
  // 16 bytes is sockaddr_in with its zeroed sin_zero tail. 28 bytes is sockaddr_in6 with flowinfo
  // and scope id.
  val buffer = ByteBuffer.allocate(if (ip is Inet4Address) 16 else 28)
  buffer.order(ByteOrder.nativeOrder()).putShort(if (ip is Inet4Address) AF_INET else AF_INET6)
  // Port 8080 is written as 1F 90. toShort keeps the low 16 bits, so ports above 32767 still give
  // the right bytes.
  buffer.order(ByteOrder.BIG_ENDIAN).putShort(port.toShort())
  if (ip is Inet6Address) buffer.putInt(0) // sin6_flowinfo
  buffer.put(ip.address)
  if (ip is Inet6Address) buffer.order(ByteOrder.nativeOrder()).putInt(ip.scopeId)
  return QuicheSockAddr(buffer.array())
}
