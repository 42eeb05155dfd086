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
import stubs.LoopbackUdpServer
import java.net.InetSocketAddress

class StunServer(lifetime: Lifetime) : LoopbackUdpServer(lifetime, "STUN server") {
  override fun answer(datagram: ByteArray, from: InetSocketAddress): ByteArray? {
    val request = try {
      Message.decode(datagram, 0, datagram.size) as? Request ?: return null
    }
    catch (_: StunException) {
      return null
    }
    if (request.messageType != Message.BINDING_REQUEST) return null
    val response = MessageFactory.createBindingResponse(request, TransportAddress(from, Transport.UDP))
    response.transactionID = request.transactionID
    return response.encode(stunStack)
  }

  private companion object {
    val stunStack = StunStack()
  }
}
