/*
 * Exercises a client-side FrameConnection behind a Reconnector. Frames sent before and after the
 * TCP transport is cut reach a BackendPeer exactly once and in order, and acknowledged frames stop
 * counting as pending. A RetryConnection against an unreachable endpoint keeps trying within its
 * time bounds, then settles at UnknownState, and can still connect later. Invoking a
 * ConnectionLauncher returns a job that the test joins before it reads the Reconnector's session.
 */
package com.intellij.platform.split.connection.flow

import com.intellij.platform.split.connection.waitUntil
import com.intellij.platform.split.connection.channel.frame.DataFrame
import com.intellij.platform.split.connection.client.transport.creation.TransportConnector
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.creation.Endpoint
import com.intellij.platform.split.connection.creation.TcpEndpoint
import com.intellij.platform.split.connection.deadAddress
import com.intellij.platform.split.connection.retry.ConnectionLauncher
import com.intellij.platform.split.connection.retry.DisconnectLambda
import com.intellij.platform.split.connection.retry.Reconnector
import com.intellij.platform.split.connection.retry.RetryConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendPeer
import java.util.concurrent.CopyOnWriteArrayList

class FrameConnectionTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  @Test
  fun `frames reach the backend once each, in order, across a cut transport`() = runBlocking {
    val backend = BackendPeer(lifetime)
    val client = FrameConnection(lifetime, "client", server = false)
    val reconnector = Reconnector(lifetime, TransportConnector(lifetime).apply { register(TcpEndpoint("tcp", backend.address)) }, client)
    val launch = ConnectionLauncher(reconnector, 0, 2000)
    launch(lifetime.coroutineScope).join()
    // The launcher job has been joined, so a missing session fails here with a
    // NullPointerException instead of failing later.
    val first = reconnector.session!!

    (1..5).forEach { client.sendBytes(ByteArray(it) { n -> n.toByte() }) }
    waitUntil { backend.received.size == 5 }
    assertEquals((1..5).toList(), backend.received.map { it.size })
    waitUntil { client.getPendingBytes() == 15L }

    // The pending count drops from 15 to 9, that is 6 bytes, matching the first three frames
    // (1+2+3). The identical frame is then refused with false.
    assertTrue(client.acceptData(DataFrame(1, 3, ByteArray(0))))
    assertEquals(9L, client.getPendingBytes())
    assertFalse(client.acceptData(DataFrame(1, 3, ByteArray(0))))

    first.transport.close()
    (6..7).forEach { client.sendBytes(ByteArray(it)) }
    waitUntil { client.getPendingBytes() == 9L + 13 }
    launch(lifetime.coroutineScope).join()
    assertNotNull(reconnector.session)
    waitUntil { backend.received.size == 7 }
    // The pause gives any repeated delivery time to arrive before the exact list check, which
    // would then see more than seven entries.
    Thread.sleep(200)
    assertEquals((1..7).toList(), backend.received.map { it.size })
  }

  @Test
  fun `a reconnect tries within its bounds, the status falls back to unknown, and a connection runs again`() = runBlocking {
    val client = FrameConnection(lifetime, "client", server = false)
    val dead = TcpEndpoint("dead", deadAddress())
    val tries = CopyOnWriteArrayList<Long>()
    val start = System.currentTimeMillis()
    // The delegate keeps the dead endpoint's behaviour but records when each connect attempt
    // starts, in milliseconds since start.
    val recording = object : Endpoint by dead {
      override suspend fun connect(lifetime: LifetimeDefinition): ClientSession? {
        tries.add(System.currentTimeMillis() - start)
        return dead.connect(lifetime)
      }
    }
    val reconnector = Reconnector(lifetime, TransportConnector(lifetime).apply { register(recording) }, client)
    val connection = RetryConnection(lifetime, reconnector, 200, 1000)
    // The call returns only after the retries end. The checks below require the first try at 200
    // ms or later, the last before 1000 ms, and the whole call to take 1000 to 1400 ms.
    DisconnectLambda(connection)()
    assertTrue(tries.first() >= 200 && tries.last() < 1000, "tries at $tries")
    assertTrue(System.currentTimeMillis() - start in 1000..1400)
    assertNull(reconnector.session)
    assertEquals(UnknownState, connection.connected.value)

    val backend = BackendPeer(lifetime)
    val live = RetryConnection(lifetime, Reconnector(lifetime, TransportConnector(lifetime).apply { register(TcpEndpoint("tcp", backend.address)) }, client), 0, 2000)
    // Even with a reachable backend, disconnecting leaves the status at UnknownState; only
    // runConnect brings it to EstablishedStatus.
    DisconnectLambda(live)()
    assertEquals(UnknownState, live.connected.value)
    RetryConnection.runConnect(live)
    assertEquals(EstablishedStatus, live.connected.value)
  }
}
