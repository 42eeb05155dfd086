/*
 * Tests StunConnector.getStunnedAddress on loopback. With a silent server listed before a
 * StunServer stub, it still returns the wrapper socket's local address as the mapped one. With
 * only the silent server, it returns null, and not before the given timeout has passed.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.stun.StunServer
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

class StunConnectorTest {
  private val lifetime = LifetimeDefinition()
  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * The socket stays bound for the whole test, so its port is taken but never answers; tearDown
   * closes it after the lifetime ends.
   */
  private val silent = DatagramSocket(0, loopback) // a port where nothing answers
  private val socket = TurnDatagramSocketWrapper(lifetime, InetSocketAddress(loopback, 0))

  private fun url(port: Int) = StunTurnUrl(StunTurnUrl.Protocol.STUN, loopback.hostAddress, port)

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    silent.close()
  }

  @Test
  fun `finds the socket's own address through the server that answers`() = runBlocking {
    val servers = listOf(url(silent.localPort), url(StunServer(lifetime).address.port))
    val mapped = StunConnector.getStunnedAddress(lifetime, servers, socket, Duration.ofSeconds(5))
    // On loopback no address translation happens, so the answering server reports the socket's own
    // local address.
    assertEquals(socket.localAddress, mapped)
  }

  @Test
  fun `gives null when no server answers in time`() = runBlocking {
    val start = System.nanoTime()
    assertNull(StunConnector.getStunnedAddress(lifetime, listOf(url(silent.localPort)), socket, Duration.ofMillis(500)))
    // The null result must take at least the full 500 ms timeout (500_000_000 ns), not return
    // early.
    assertTrue(System.nanoTime() - start >= 500_000_000)
  }
}
