// Stand-in for the QUIC peer of the client transport, on loopback: it speaks the wire format of the native quiche
// stand-in (stubs/quiche/quiche.c) and echoes stream data back as it comes.
package stubs.quic

import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class QuicEchoPeer(lifetime: Lifetime) {
  private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

  val address: InetSocketAddress = socket.localSocketAddress as InetSocketAddress

  init {
    thread(isDaemon = true, name = "QUIC echo peer on port ${address.port}") { serve() }
    lifetime.onTermination { socket.close() }
  }

  private fun serve() {
    val buffer = ByteArray(65536)
    while (true) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (_: IOException) {
        return
      }
      val reply = when (buffer[0]) {
        // HELLO: type, version (4 bytes), connection id length, connection id; answered by HELLO_ACK with that id
        HELLO -> if (packet.length > 5 && buffer[5] + 6 == packet.length && ByteBuffer.wrap(buffer, 1, 4).int == VERSION) {
          byteArrayOf(HELLO_ACK) + buffer.copyOfRange(5, packet.length)
        }
        else null
        STREAM -> buffer.copyOf(packet.length)
        else -> null
      }
      if (reply != null) socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
    }
  }

  private companion object {
    const val VERSION = 1
    const val HELLO: Byte = 1
    const val HELLO_ACK: Byte = 2
    const val STREAM: Byte = 3
  }
}
