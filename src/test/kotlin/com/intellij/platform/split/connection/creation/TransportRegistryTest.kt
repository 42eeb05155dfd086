/*
 * Checks that a TransportConnector built from registered endpoints returns the session of an
 * endpoint whose backend peer acknowledges, and throws ConnectionException when every endpoint
 * fails, when none is registered, or when the peer stays silent past the verification timeout.
 * Each test builds its connector through registry() on the shared lifetime, and tearDown
 * terminates that lifetime after every test.
 */
package com.intellij.platform.split.connection.creation

import com.intellij.platform.split.connection.deadAddress
import com.intellij.platform.split.connection.client.transport.creation.TransportConnector
import com.intellij.platform.split.connection.client.transport.retry.ConnectionException
import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import stubs.backend.BackendPeer
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class TransportRegistryTest {
  /**
   * JUnit Jupiter makes a new instance for each test method by default, so every test gets its own
   * lifetime.
   */
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  private fun registry(vararg endpoints: Endpoint) = TransportConnector(lifetime).apply { endpoints.forEach(::register) }

  @Test
  fun `connectAll keeps the session of the endpoint whose peer acknowledges`() = runBlocking {
    val backend = BackendPeer(lifetime)
    // The dead endpoint is listed first, so the session named "backend" shows that a failing
    // endpoint does not stop the connector from using the next one.
    val session = registry(TcpEndpoint("dead", deadAddress()), TcpEndpoint("backend", backend.address)).connectAll(lifetime)
    assertEquals("backend", session.name)
  }

  @Test
  fun `connectAll fails once every creator has failed, or when none is registered`() {
    assertThrows(ConnectionException::class.java) { runBlocking { registry(TcpEndpoint("dead", deadAddress())).connectAll(lifetime) } }
    assertThrows(ConnectionException::class.java) { runBlocking { registry().connectAll(lifetime) } }
  }

  @Test
  fun `a peer that never acknowledges fails the verification`() {
    // verifyTimeout is a shared setting that is cut to 300 ms so the silent peer fails quickly;
    // the finally block sets 5 seconds back rather than the earlier value, so later tests see 5
    // seconds whatever it held before.
    ConnectionSettings.verifyTimeout.set(300.milliseconds)
    try {
      val silent = BackendPeer(lifetime, acknowledge = false)
      assertThrows(ConnectionException::class.java) { runBlocking { registry(TcpEndpoint("silent", silent.address)).connectAll(lifetime) } }
    }
    finally {
      ConnectionSettings.verifyTimeout.set(5.seconds)
    }
  }
}
