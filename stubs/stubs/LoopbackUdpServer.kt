// Base of the UDP server stand-ins (STUN server, QUIC peer): a datagram socket on loopback whose thread answers
// each datagram with the reply of [answer], until the lifetime ends.
package stubs

import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

abstract class LoopbackUdpServer(lifetime: Lifetime, name: String) {
  private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

  val address: InetSocketAddress = socket.localSocketAddress as InetSocketAddress

  init {
    thread(isDaemon = true, name = "$name on port ${address.port}") { serve() }
    lifetime.onTermination { socket.close() }
  }

  /** The reply to [datagram] from [from]; null for none. */
  protected abstract fun answer(datagram: ByteArray, from: InetSocketAddress): ByteArray?

  private fun serve() {
    val buffer = ByteArray(65536)
    while (true) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
        val from = packet.socketAddress as InetSocketAddress
        val reply = answer(buffer.copyOf(packet.length), from) ?: continue
        socket.send(DatagramPacket(reply, reply.size, from))
      }
      catch (_: IOException) {
        return
      }
    }
  }
}
