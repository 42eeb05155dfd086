// Stand-in for a public STUN server, on loopback: it answers each Binding Request with the address it came from
// (ice4j's messages, RFC 5389's XOR-MAPPED-ADDRESS).
package stubs.stun

import com.jetbrains.rd.util.lifetime.Lifetime
import org.ice4j.StunException
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.stack.StunStack
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class StunServer(lifetime: Lifetime) {
  private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val stunStack = StunStack()

  val address: InetSocketAddress = socket.localSocketAddress as InetSocketAddress

  init {
    thread(isDaemon = true, name = "STUN server $address") { serve() }
    lifetime.onTermination { socket.close() }
  }

  private fun serve() {
    val buffer = ByteArray(2048)
    while (true) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (_: IOException) {
        return
      }
      val request = try {
        Message.decode(buffer, 0, packet.length) as? Request ?: continue
      }
      catch (_: StunException) {
        continue
      }
      if (request.messageType != Message.BINDING_REQUEST) continue
      val from = packet.socketAddress as InetSocketAddress
      val response = MessageFactory.createBindingResponse(request, TransportAddress(from, Transport.UDP))
      response.transactionID = request.transactionID
      val bytes = response.encode(stunStack)
      socket.send(DatagramPacket(bytes, bytes.size, from))
    }
  }
}
