// Stand-in for the QUIC peer of the client transport, on loopback: it speaks the wire format of the native quiche
// stand-in (stubs/quiche/quiche.c) and echoes stream data back as it comes.
package stubs.quic

import com.jetbrains.rd.util.lifetime.Lifetime
import stubs.LoopbackUdpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer

class QuicEchoPeer(lifetime: Lifetime) : LoopbackUdpServer(lifetime, "QUIC echo peer") {
  override fun answer(datagram: ByteArray, from: InetSocketAddress): ByteArray? = when (datagram[0]) {
    // HELLO: type, version (4 bytes), connection id length, connection id; answered by HELLO_ACK with that id
    HELLO -> if (datagram.size > 5 && datagram[5] + 6 == datagram.size && ByteBuffer.wrap(datagram, 1, 4).int == VERSION) {
      byteArrayOf(HELLO_ACK) + datagram.copyOfRange(5, datagram.size)
    }
    else null
    STREAM -> datagram
    else -> null
  }

  private companion object {
    const val VERSION = 1
    const val HELLO: Byte = 1
    const val HELLO_ACK: Byte = 2
    const val STREAM: Byte = 3
  }
}
