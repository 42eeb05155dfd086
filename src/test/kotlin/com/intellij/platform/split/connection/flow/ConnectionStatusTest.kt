/*
 * Tests the connection status model. ConnectedProperty starts at ConnectingState, reports a
 * repeated value only once, throws IllegalStateException on transitions it forbids, and offers
 * trySetValue as a non-throwing attempt. ConnectionStateTracker reports published
 * ConnectionStateKind values in order through onStateChanged and rejects anything published after
 * Terminated. The tracker test runs on Dispatchers.Default and gathers failures through the
 * scope's exception handler instead of from the calls themselves.
 */
package com.intellij.platform.split.connection.flow

import com.intellij.platform.split.connection.state.ConnectionStateTracker
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class ConnectionStatusTest {
  @Test
  fun `the status property goes from its start through the allowed transitions, seen once each`() {
    val lifetime = LifetimeDefinition()
    val property = ConnectedProperty()
    val seen = mutableListOf<ConnectionStatus>()
    // An rd property calls a new handler at once with its current value, which is why
    // ConnectingState heads the expected list although nothing set it.
    property.advise(lifetime) { seen.add(it) }
    property.set(EstablishedStatus)
    property.set(EstablishedStatus)
    property.set(UnknownState)
    // The expected list has no entry for this call, so setting ConnectionStatus.UNKNOWN while the
    // value is UnknownState must produce no notification.
    property.set(ConnectionStatus.UNKNOWN)
    assertEquals(listOf(ConnectingState, EstablishedStatus, UnknownState), seen)
    assertEquals(UnknownState, runBlocking { property.asFlow().first() })
    // reset goes back to ConnectingState whatever the current value is, even from UnknownState.
    property.reset()
    assertEquals(ConnectingState, property.value)
    lifetime.terminate()
  }

  @Test
  fun `impossible transitions throw, trySetValue acts only from the start or established`() {
    val failed = ConnectedProperty()
    failed.set(ErrorStatus(IllegalStateException()))
    // Once the property holds an ErrorStatus, moving it to ConnectedStatus throws instead of
    // changing the value.
    assertThrows(IllegalStateException::class.java) { failed.set(ConnectedStatus) }

    val property = ConnectedProperty()
    assertTrue(property.trySetValue(EstablishedStatus))
    assertThrows(IllegalStateException::class.java) { property.set(ConnectionStatus.Initial) }
    property.set(UnknownState)
    // From UnknownState, trySetValue returns false and leaves the value as it was, while set with
    // a forbidden value throws.
    assertFalse(property.trySetValue(EstablishedStatus))
    assertEquals(UnknownState, property.value)
  }

  @Test
  fun `the tracker applies allowed states in order and refuses anything after Terminated`() = runBlocking {
    val failures = CopyOnWriteArrayList<Throwable>()
    // The SupervisorJob keeps one failing child from cancelling the scope. The handler stores any
    // uncaught exception, so the test expects the post-Terminated failure here and not from
    // publishState.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, t -> failures.add(t) })
    val changed = CopyOnWriteArrayList<ConnectionStateKind>()
    val tracker = object : ConnectionStateTracker(scope) {
      override val logTag = "test"
      override suspend fun disconnect(exitCode: Int, message: String?) {}
      override suspend fun onStateChanged(state: ConnectionStateKind) {
        changed.add(state)
      }
    }
    val states = listOf(ConnectionStateKind.Connecting, ConnectionStateKind.Connected, ConnectionStateKind.Connected,
                        ConnectionStateKind.Faulted(), ConnectionStateKind.Connecting, ConnectionStateKind.Terminated)
    // The expected list starts with NotConnected, the tracker's initial report, and drops index 2,
    // giving NotConnected, Connecting, Connected, Faulted, Connecting, Terminated.
    val expected = listOf(ConnectionStateKind.NotConnected) + states.filterIndexed { i, _ -> i != 2 }
    withTimeout(5000) {
      // Each state is published once the one before was applied; the repeated Connected (index 2) changes nothing.
      while (changed.isEmpty()) delay(10)
      states.forEachIndexed { i, state ->
        tracker.publishState(state)
        if (i != 2) while (changed.last() != state) delay(10)
      }
      // This call returns normally; the rejection of a state after Terminated surfaces only as the
      // single IllegalStateException collected by the handler.
      tracker.publishState(ConnectionStateKind.Connecting)
      while (failures.isEmpty()) delay(10)
    }
    assertEquals(expected, changed)
    assertTrue(failures.single() is IllegalStateException)
    // The state flow still holds Terminated, so the rejected Connecting was never applied.
    assertEquals(ConnectionStateKind.Terminated, tracker.getStateFlow().first())
    // runBlocking does not own this scope, so it has to be cancelled here, or its
    // Default-dispatcher work would outlive the test.
    scope.cancel()
  }
}
