/*
 * Tests ClientConnectionRegistry, which keeps one WireEntry per ClientId and removes entries whose
 * transport lifetime ends. It also disconnects wires left silent past a timeout or whose update
 * data is over maxBytes. The last two tests cover TrafficCounter speeds and how the wire stats
 * text shows them. Every wire from wire() lives on a lifetime nested in the test's, so tearDown
 * ends them all. The timeout test calls checkTimeouts itself on a registry built with autoStart =
 * false, while the size test keeps the default and waits for the registry to act.
 */
package com.intellij.platform.split.connection.lifecycle

import com.intellij.platform.split.connection.waitUntil
import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.traffic.TrafficCounter
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Duration

class ClientConnectionRegistryTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  private fun wire(id: String) = WireEntry.create(ClientId(id), "host-$id", null, lifetime.createNested())

  @Test
  fun `wires are kept per client while their transport lives`() {
    val registry = ClientConnectionRegistry(lifetime, autoStart = false)
    val a = wire("a")
    val b = wire("b")
    registry.register(ClientId("a"), a)
    registry.register(ClientId("b"), b)
    assertSame(a, registry.find(ClientId("a")))
    assertTrue(registry.contains(ClientId("b")))
    assertEquals(setOf(a, b), registry.getAll().toSet())
    assertEquals(listOf(b), registry.filterEntries { id, _ -> id.value == "b" })
    // A second register for an id already present throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { registry.register(ClientId("a"), wire("a")) }

    b.connection.transport.lifetime.terminate()
    // The size is read right after terminating b's transport lifetime, with no wait, so the
    // removal must happen during that termination.
    assertEquals(1, registry.size)
    registry.unregisterAndStop(ClientId("a"))
    assertNull(registry.find(ClientId("a")))
    // The entry is gone at once, but stopping its transport may lag, hence the polling wait.
    waitUntil { a.connection.transport.lifetime.isNotAlive }
  }

  @Test
  fun `a silent wire is disconnected after the timeout, a stamped one is kept`() {
    val registry = ClientConnectionRegistry(lifetime, autoStart = false, timeout = Duration.ofMillis(200))
    val silent = wire("silent").also { registry.register(ClientId("silent"), it) }
    val talking = wire("talking").also { registry.register(ClientId("talking"), it) }
    registry.updateTimestamp(silent)
    registry.updateTimestamp(talking)
    Thread.sleep(300)
    registry.tryDisconnect(ClientId("talking"))
    // After the 300 ms sleep both stamps are older than the 200 ms timeout. The expected outcome
    // is that only talking, the wire just passed to tryDisconnect, stays registered.
    registry.checkTimeouts()
    assertEquals(listOf(talking), registry.getAll())
    waitUntil { silent.connection.transport.lifetime.isNotAlive }
  }

  @Test
  fun `size supervision disconnects a wire whose update data is over the limit`() {
    val registry = ClientConnectionRegistry(lifetime, defaultTimeout = Duration.ofMillis(20), maxBytes = 10)
    val small = wire("small").also { registry.register(ClientId("small"), it) }
    val big = wire("big").also { registry.register(ClientId("big"), it) }
    // An updateDataSize of 11 is one byte over maxBytes = 10; small keeps its default and must
    // survive the same checks.
    big.connection.info.updateDataSize = 11
    registry.updateTimestamp(small)
    registry.updateTimestamp(big)
    waitUntil { big.connection.transport.lifetime.isNotAlive }
    assertEquals(listOf(small), registry.getAll())
  }

  @Test
  fun `the traffic counter turns byte counts into speeds that the wire stats show`() {
    // The clock starts before the counter exists, so elapsedMs is at least the real measuring
    // window. 100 * 1000 / elapsedMs is then the lowest possible speed: for example 250 ms gives
    // 400 B/s. The upper bound of 500 is 100 bytes over the 200 ms sleep.
    val before = System.nanoTime()
    val counter = TrafficCounter()
    WireStatsRegistryService.getInstance().register(lifetime, "wire", counter)
    counter.addInBytes(100)
    counter.addOutBytes(150)
    Thread.sleep(200)
    val text = WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().registeredWires)
    val elapsedMs = (System.nanoTime() - before) / 1_000_000
    assertTrue(counter.inSpeedValue in 100 * 1000 / elapsedMs..500, "${counter.inSpeedValue}")
    assertTrue(counter.outSpeedValue in 150 * 1000 / elapsedMs..750, "${counter.outSpeedValue}")
    // The text is expected to hold the name given at register followed by both speeds in B/s.
    assertTrue(text.contains("wire: in ${counter.inSpeedValue} B/s, out ${counter.outSpeedValue} B/s"), text)
  }

  @Test
  fun `with the shared flag on, the counter counts both directions in bytes since its last update`() {
    // The flag is shared by all counters, so the finally block turns it off again for other tests.
    TrafficCounter.setEnabled(true)
    try {
      val counter = TrafficCounter()
      counter.updateSpeeds()
      counter.updateSpeeds()
      Thread.sleep(300)
      val before = System.nanoTime()
      // The earlier updates and sleep leave the counter with no old traffic. This update opens the
      // window in which exactly 100 bytes go each way.
      counter.updateSpeeds()
      counter.addInBytes(100)
      counter.addOutBytes(100)
      Thread.sleep(100)
      counter.updateSpeeds()
      // Adding 1 ms keeps the bound low after truncation. For example, 101 ms becomes 102, giving
      // a lower bound of 980 B/s; the 1000 upper bound is 100 bytes in exactly 100 ms.
      val elapsedMs = (System.nanoTime() - before) / 1_000_000 + 1
      assertEquals(100, counter.outBytesValue)
      assertTrue(counter.inSpeedValue in 100 * 1000 / elapsedMs..1000, "${counter.inSpeedValue}")
      assertTrue(counter.outSpeedValue in 100 * 1000 / elapsedMs..1000, "${counter.outSpeedValue}")
    }
    finally {
      TrafficCounter.setEnabled(false)
    }
  }
}
