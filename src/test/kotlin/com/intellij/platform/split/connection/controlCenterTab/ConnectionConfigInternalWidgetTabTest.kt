/*
 * Drives the connection config tab through its UI-automation controls against a real backend peer
 * and a ClientConnectionRegistry. Typing into text boxes changes a wire's ping delay, a delay on
 * the UI thread and ConnectionSettings values. A button drops the wire, and a reset link restores
 * the defaults. buildTab sets the current client session and enables the widget service, then
 * overrides the model so its state, pings and wire storage come from the test's own fields.
 * Everything lives under one LifetimeDefinition that tearDown terminates.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.client.transport.creation.TransportConnector
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import com.intellij.platform.split.connection.creation.TcpEndpoint
import com.intellij.platform.split.connection.lifecycle.ClientConnectionRegistry
import com.intellij.platform.split.connection.lifecycle.WireEntry
import com.intellij.platform.split.connection.waitUntil
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.findAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.backend.BackendPeer
import kotlin.time.Duration.Companion.milliseconds

class ConnectionConfigInternalWidgetTabTest {
  private val lifetime = LifetimeDefinition()
  private val clientId = ClientId("test-client")
  private val registry = ClientConnectionRegistry(lifetime)
  private val state = ConnectionConfigurationWidgetState()

  private fun buildTab(): BeControl {
    // Both are set before getControl, so the tab is built with the test client's session and with
    // the widget enabled.
    ClientSessionsUtil.currentSession = ClientAppSession(clientId)
    service<ConnectionConfigurationWidgetService>().isEnabled = true
    val tab = object : ConnectionConfigInternalWidgetTab() {
      override fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel =
        object : ConnectionConfigInternalWidgetModel(lifetime, project) {
          // The test's own state object, so the reset test can compare it with a freshly made
          // ConnectionConfigurationWidgetState.
          override val componentState get() = state
          // Both ping sources are fixed at zero.
          override fun getUiPings(project: Project) = Property(0)
          override fun getDirectPings(project: Project) = Property(0)
          override val wireStorage get() = registry
        }

      // Dropping the transport does nothing; dropping the wire unregisters clientId, which the
      // drop test checks through registry.find.
      override fun dropTransport(project: Project) {}
      override fun dropWire(project: Project) = registry.unregister(clientId)
    }
    // A nested lifetime, so the tab ends with the test; the project is a bare anonymous Project.
    return tab.getControl(lifetime.createNested(), object : Project {})
  }

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  @Test
  fun `the tab applies delays to the wire and the UI thread and drops the wire`() {
    val backend = BackendPeer(lifetime)
    val transports = TransportConnector(lifetime).apply { register(TcpEndpoint("tcp", backend.address)) }
    val session = runBlocking { transports.connectAll(lifetime) }
    // The wire gets its own nested lifetime, so the test can watch it end when the wire is
    // dropped.
    val wireLifetime = lifetime.createNested()
    // The session is not null, so create attaches it and the handle starts connected, with an
    // established status.
    val entry = WireEntry.create(clientId, "localhost", session, wireLifetime)
    registry.register(clientId, entry)

    val control = buildTab()
    val boxes = control.findAll<BeTextBox>()
    // The tests use box 0 for the direct ping delay, box 1 for the UI-thread delay and box 2 for
    // the idle timeout.
    assertEquals(5, boxes.size)
    // Some label must show the handle's current status text.
    assertTrue(control.findAll<BeLabel>().any { it.text.value == entry.connection.handle.status.value.toString() })

    // Typed as milliseconds: "150" becomes 150 ms in the sender's pingDelay, which FrameSender
    // sleeps before each send.
    boxes[0].type("150")
    assertEquals(150.milliseconds, session.sender.pingDelay)

    session.transport.close()
    // The handle's attach listener sets connected to false once the session it attached ends.
    waitUntil { !entry.connection.handle.connected.value }
    val next = runBlocking { transports.connectAll(lifetime) }
    // The new session is attached by hand; the delay set on the old sender must carry over to the
    // new one.
    entry.connection.handle.attach(next)
    assertEquals(150.milliseconds, next.sender.pingDelay, "the reconnected wire keeps the direct delay")

    boxes[1].type("300")
    // With 300 ms typed into box 1, probing stops as soon as one wait reaches 200 ms, or after
    // three seconds.
    assertTrue(longestUiHop(deadlineMs = 3000, enoughMs = 200) >= 200, "the UI thread is kept busy")

    // The second button drops the wire, which must remove it from the registry and end its
    // lifetime within two seconds.
    control.findAll<BeButton>()[1].click()
    assertNull(registry.find(clientId))
    val deadline = System.currentTimeMillis() + 2000
    while (wireLifetime.isAlive && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertFalse(wireLifetime.isAlive)
    // Typing after the drop must not fail, and the reset link stays visible because values still
    // differ from their defaults.
    boxes[0].type("200")
    assertTrue(control.findAll<BeLink>().single().visible.value, "the tab keeps its model after the wire is dropped")
  }

  @Test
  fun `negative and non-numeric values are refused`() {
    val idleTimeout = buildTab().findAll<BeTextBox>()[2]
    val before = ConnectionSettings.idleTimeout.value
    // Each bad input must show a validation message and leave the idle timeout as it was.
    for (text in listOf("-5", "abc")) {
      idleTimeout.type(text)
      assertNotNull(idleTimeout.validation.value, text)
      assertEquals(before, ConnectionSettings.idleTimeout.value)
    }
  }

  @Test
  fun `a changed config value shows the reset link and reset brings the defaults back`() {
    val control = buildTab()
    val idleTimeout = control.findAll<BeTextBox>()[2]
    val reset = control.findAll<BeLink>().single()
    val default = ConnectionSettings.idleTimeout.value
    val defaultText = idleTimeout.text.value
    assertFalse(reset.visible.value)

    // The box is in seconds: "45" becomes 45 000 ms.
    idleTimeout.type("45")
    assertEquals(45_000.milliseconds, ConnectionSettings.idleTimeout.value)
    assertTrue(reset.visible.value)

    // Reset must restore the box text and the setting, hide the link again, and bring the state
    // field back to its default.
    reset.click()
    assertEquals(defaultText, idleTimeout.text.value)
    assertEquals(default, ConnectionSettings.idleTimeout.value)
    assertFalse(reset.visible.value)
    assertEquals(ConnectionConfigurationWidgetState().connectionIdleTimeout, state.connectionIdleTimeout)
  }

  /** The longest wait, in ms, for a turn on the UI thread, probing until it reaches [enoughMs] or time is up. */
  private fun longestUiHop(deadlineMs: Long, enoughMs: Long): Long {
    // Each probe runs an empty block on the EDT and times the wait for its turn; the wait is cut
    // to whole milliseconds, so 199.9 ms counts as 199. The result is 0 if no probe ran before the
    // deadline.
    val deadline = System.currentTimeMillis() + deadlineMs
    var longest = 0L
    while (longest < enoughMs && System.currentTimeMillis() < deadline) {
      val started = System.nanoTime()
      runBlocking(Dispatchers.EDT) {}
      longest = maxOf(longest, (System.nanoTime() - started) / 1_000_000)
    }
    return longest
  }
}
