// Stand-in for the backend side of the split connection: accepts TCP connections on loopback, answers the
// release frame with an accepted ControlAck and a reconnect request with a ConfirmFrame for the last data frame
// it accepted, and feeds the data frames it receives to its own FrameConnection.
package stubs.backend

import com.intellij.platform.split.connection.channel.frame.ConfirmFrame
import com.intellij.platform.split.connection.channel.frame.ControlAck
import com.intellij.platform.split.connection.channel.frame.DataFrame
import com.intellij.platform.split.connection.channel.frame.Frame
import com.intellij.platform.split.connection.channel.frame.FrameCodec
import com.intellij.platform.split.connection.channel.frame.ReconnectRequest
import com.intellij.platform.split.connection.channel.frame.ReleaseFrame
import com.intellij.platform.split.connection.flow.FrameConnection
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class BackendPeer(lifetime: Lifetime, private val acknowledge: Boolean = true) {
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  val address: InetSocketAddress = server.localAddress as InetSocketAddress
  val connection = FrameConnection(lifetime, "backend", server = true)

  /** Payloads of the data frames accepted, in order. */
  val received: MutableList<ByteArray> = CopyOnWriteArrayList()

  @Volatile
  private var lastAccepted = 0

  init {
    lifetime.onTermination { server.close() }
    thread(isDaemon = true, name = "backend-accept") {
      while (true) {
        val socket = try { server.accept() } catch (_: IOException) { break }
        lifetime.onTermination { socket.close() }
        thread(isDaemon = true, name = "backend-peer") {
          try { serve(socket) } catch (_: IOException) { } finally { socket.close() }
        }
      }
    }
  }

  private fun serve(socket: SocketChannel) {
    val header = ByteBuffer.allocate(4)
    while (true) {
      header.clear()
      if (!socket.readAll(header)) return
      val body = ByteBuffer.allocate(header.flip().int)
      if (!socket.readAll(body)) return
      when (val frame = FrameCodec.decode(body.flip())) {
        is ReleaseFrame -> if (acknowledge) reply(socket, ControlAck(true))
        is ReconnectRequest -> reply(socket, ConfirmFrame(lastAccepted))
        is DataFrame -> if (connection.acceptData(frame)) {
          lastAccepted = frame.messageId
          received.add(frame.bytes)
        }
        else -> {}
      }
    }
  }

  private fun reply(socket: SocketChannel, frame: Frame) {
    val bytes = frame.encode()
    socket.writeAll(ByteBuffer.allocate(4 + bytes.remaining()).putInt(bytes.remaining()).put(bytes).flip())
  }
}
