/*
 * Demultiplexes UDP traffic arriving on one bound socket: a daemon thread, started at
 * construction, loops on receive, copies each datagram and dispatches it by source address.
 * Handlers are registered for the span of a Lifetime through bracketIfAlive, so each is removed
 * when its lifetime ends and never added if that lifetime is already over. Handler lists are
 * copy-on-write, so registering from other threads does not disturb a dispatch in progress.
 * Closing the socket unblocks the pending receive and ends the loop, and close then waits for the
 * thread.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

private val logger: Logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)

/**
 * A [DatagramSocket] bound to [bindAddress] on this machine, whose receive thread hands each packet to the handlers
 * of its source address, or to the remaining-packets handlers when there are none. Closed with [lifetime] or [close].
 */
class TurnDatagramSocketWrapper(lifetime: Lifetime, bindAddress: InetSocketAddress) : IDatagramSocketWrapper, Closeable {
  private val socket = DatagramSocket(bindAddress)
  private val specificHandlers = CopyOnWriteArrayList<Pair<InetSocketAddress, (ByteArray) -> Unit>>()
  private val remainingHandlers = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()
  // Declared after the socket and both handler lists so they are initialized before the thread
  // starts reading them.
  private val receiveThread = thread(isDaemon = true, name = "Datagram receiver ${socket.localSocketAddress}") { receive() }

  init {
    lifetime.onTermination { close() }
  }

  override val localAddress: InetSocketAddress?
    get() = socket.localSocketAddress as InetSocketAddress?

  override fun send(bytes: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(bytes, bytes.size, address))
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    val entry = address to handler
    // Entries compare by Pair equality, so advising the same address and handler twice adds two
    // entries, and each termination removes one.
    lifetime.bracketIfAlive({ specificHandlers.add(entry) }, { specificHandlers.remove(entry) })
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    lifetime.bracketIfAlive({ remainingHandlers.add(handler) }, { remainingHandlers.remove(handler) })
  }

  override fun close() {
    socket.close()
    ThreadUtil.gracefullyJoinThread(receiveThread)
  }

  private fun receive() {
    // 64 KiB holds any UDP payload; the one buffer is reused, so each packet is copied out before
    // dispatch.
    val buffer = ByteArray(65536)
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: IOException) {
        if (!socket.isClosed) logger.warn("Receiving on ${socket.localSocketAddress} failed: ${e.message}", e)
        // After close the while check ends the loop; other receive failures are logged and
        // receiving goes on.
        continue
      }
      val from = packet.socketAddress as InetSocketAddress
      val bytes = buffer.copyOf(packet.length)
      try {
        val handlers = specificHandlers.filter { it.first == from }
        if (handlers.isEmpty()) remainingHandlers.forEach { it(from, bytes) } else handlers.forEach { it.second(bytes) }
      }
      catch (t: Throwable) {
        logger.warn("Handling a packet from $from failed: ${t.message}", t)
      }
    }
  }
}
