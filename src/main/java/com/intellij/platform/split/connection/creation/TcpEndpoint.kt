/*
 * Opens a TCP socket and stacks the transport on it, all on the given lifetime. The stack is a
 * counting wrapper, a SplitChannel that flushes writes after flushDelay, a FrameChannel, and a
 * FrameSender over the last two. Closing the counting wrapper terminates the lifetime, and
 * terminating the lifetime closes the socket, so either end brings down the session.
 */
package com.intellij.platform.split.connection.creation

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.channel.FrameChannel
import com.intellij.platform.split.connection.channel.SplitChannel
import com.intellij.platform.split.connection.retry.FrameSender
import com.intellij.platform.split.connection.traffic.TrafficCounter
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.GatheringByteChannel
import java.nio.channels.SocketChannel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Connects over TCP: the socket's writes go through a [SplitChannel], frames through a [FrameChannel],
 * and its traffic is counted for the wire stats. Closing the socket ends the session's [lifetime][ClientSession.lifetime].
 */
class TcpEndpoint(override val name: String, private val address: InetSocketAddress, private val flushDelay: Duration = 1.milliseconds) : Endpoint {
  override val type: TransportType get() = TransportType.TCP

  override suspend fun connect(lifetime: LifetimeDefinition): ClientSession? {
    // An already ended lifetime yields null without opening a socket.
    if (lifetime.isNotAlive) return null
    // runInterruptible lets cancelling the caller interrupt the blocking open.
    val socket = runInterruptible(Dispatchers.IO) { SocketChannel.open(address) }
    // Registered right after the open, so the socket is closed however the lifetime ends.
    lifetime.onTermination { socket.close() }
    val counter = TrafficCounter()
    WireStatsRegistryService.getInstance().register(lifetime, name, counter)
    val transport = SplitChannel(lifetime, name, CountingChannel(socket, counter, lifetime), flushDelay)
    val channel = FrameChannel(lifetime, name, transport)
    // The frame channel is started before the session is handed out.
    channel.start()
    return ClientSession(name, channel, FrameSender(channel, transport), transport, lifetime)
  }
}

/** Counts the bytes that pass through [socket]; its close ends [lifetime]. */
private class CountingChannel(
  private val socket: SocketChannel,
  private val counter: TrafficCounter,
  private val lifetime: LifetimeDefinition,
) : ByteChannel, GatheringByteChannel {
  override fun isOpen(): Boolean = socket.isOpen

  /**
   * Terminating the lifetime runs the close registered in connect again; closing an already closed
   * SocketChannel has no effect.
   */
  override fun close() {
    socket.close()
    lifetime.terminate()
  }

  /**
   * Only positive reads are counted: 0 bytes and -1 at end of stream add nothing.
   */
  override fun read(dst: ByteBuffer): Int = socket.read(dst).also { if (it > 0) counter.addInBytes(it.toLong()) }

  override fun write(src: ByteBuffer): Int = socket.write(src).also { counter.addOutBytes(it.toLong()) }

  override fun write(srcs: Array<out ByteBuffer>, offset: Int, length: Int): Long =
    socket.write(srcs, offset, length).also { counter.addOutBytes(it) }

  override fun write(srcs: Array<out ByteBuffer>): Long = write(srcs, 0, srcs.size)
}
