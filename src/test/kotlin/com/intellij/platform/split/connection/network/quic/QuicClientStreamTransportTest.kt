/*
 * Tests QuicClientStreamTransport over a TurnDatagramSocketWrapper on loopback. Against a QUIC
 * echo peer, the status goes to ConnectingState and then EstablishedStatus, and queued bytes come
 * back in order. Ending the lifetime leaves UnknownState and no thread whose name ends with the
 * peer address. When nothing listens, the transport reports an ErrorStatus holding a
 * QuicTimeoutException no sooner than the idle timeout. Every status the transport publishes goes
 * into a queue that nextStatus() reads in order.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.flow.ConnectingState
import com.intellij.platform.split.connection.flow.ConnectionStatus
import com.intellij.platform.split.connection.flow.ErrorStatus
import com.intellij.platform.split.connection.flow.EstablishedStatus
import com.intellij.platform.split.connection.flow.UnknownState
import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.quic.QuicEchoPeer
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class QuicClientStreamTransportTest {
  private val lifetime = LifetimeDefinition()
  private val loopback = InetAddress.getLoopbackAddress()
  private val statuses = LinkedBlockingQueue<ConnectionStatus>()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  private fun connect(peer: InetSocketAddress, idleTimeout: Duration) =
    QuicClientStreamTransport(lifetime, TurnDatagramSocketWrapper(lifetime, InetSocketAddress(loopback, 0)), peer, "localhost", idleTimeout)
      .also { it.connected.advise(Lifetime.Eternal) { status -> statuses.add(status) } }

  /**
   * poll gives null after 5 seconds, so a status that never comes fails the comparison instead of
   * hanging the test.
   */
  private fun nextStatus() = statuses.poll(5, TimeUnit.SECONDS)

  @Test
  fun `echoes the stream through the peer until the lifetime ends`() {
    val peer = QuicEchoPeer(lifetime).address
    val transport = connect(peer, Duration.ofSeconds(30))
    assertEquals(ConnectingState, nextStatus())
    assertEquals(EstablishedStatus, nextStatus())

    val writes = listOf("first".toByteArray(), ByteArray(5000) { it.toByte() }, "last".toByteArray())
    writes.forEach { transport.toSendQueue.add(it); transport.wakeupQueue.add(true) }
    var echoed = ByteArray(0)
    // Echoed data may arrive in chunks unlike the writes, so chunks are joined until all 5 + 5000
    // + 4 = 5009 bytes are back; a 5-second gap fails with a NullPointerException.
    while (echoed.size < writes.sumOf { it.size }) echoed += transport.receivedQueue.poll(5, TimeUnit.SECONDS)!!
    assertArrayEquals(writes.reduce(ByteArray::plus), echoed)

    lifetime.terminate()
    assertEquals(UnknownState, transport.connected.value)
    assertTrue(Thread.getAllStackTraces().keys.none { it.name.endsWith(peer.toString()) })
  }

  @Test
  fun `fails with a timeout after the idle timeout when nothing answers`() {
    // use closes the socket before the transport starts, leaving a port number with no socket
    // behind it.
    val peer = DatagramSocket(0, loopback).use { it.localSocketAddress as InetSocketAddress } // nothing listens there
    val start = System.nanoTime()
    connect(peer, Duration.ofMillis(500))
    assertEquals(ConnectingState, nextStatus())
    val status = nextStatus()
    assertInstanceOf(QuicTimeoutException::class.java, (status as ErrorStatus).throwable)
    // 500_000_000 ns is the 500 ms idle timeout, so the error must not come earlier.
    assertTrue(System.nanoTime() - start >= 500_000_000)
  }
}
