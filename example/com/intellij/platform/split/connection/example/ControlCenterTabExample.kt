// The host's part for the control-center tab: a backend on loopback, one client wire in the registry whose messages go
// through a FrameConnection and which reconnects when its transport is lost, the caller's small subclasses of the tab
// and its model, and clicks and typing in place of a user.
package com.intellij.platform.split.connection.example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.channel.frame.FrameCodec
import com.intellij.platform.split.connection.client.transport.creation.TransportConnector
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetModel
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetTab
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigurationWidgetInternalListener
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.creation.TcpEndpoint
import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import com.intellij.platform.split.connection.flow.FrameConnection
import com.intellij.platform.split.connection.lifecycle.ClientConnectionRegistry
import com.intellij.platform.split.connection.lifecycle.WireEntry
import com.intellij.platform.split.connection.retry.DisconnectLambda
import com.intellij.platform.split.connection.retry.Reconnector
import com.intellij.platform.split.connection.retry.RetryConnection
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.findAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import stubs.backend.BackendPeer
import java.util.logging.Level
import kotlin.time.Duration.Companion.seconds

/**
 * Sets up a loopback backend, a reconnecting client wire in the registry, live ping figures and
 * the tab. It then acts as the user step by step and prints what the tab shows. Every part lives
 * on lifetime, which the finally block ends even on an early return or an exception.
 */
fun main(): Unit = runBlocking {
  // Raises the root java.util.logging level to WARNING, so informational log lines do not mix with
  // the printed steps.
  java.util.logging.Logger.getLogger("").level = Level.WARNING
  val lifetime = LifetimeDefinition()
  try {
    val backend = BackendPeer(lifetime)
    val transports = TransportConnector(lifetime).apply { register(TcpEndpoint("tcp", backend.address)) }
    // The client, reconnector, retry loop and wire all live on this nested lifetime. Dropping the
    // wire can end it without ending the backend or the tab.
    val wireLifetime = lifetime.createNested()
    // The client's messages go through a FrameConnection; the reconnect launcher attaches the registry's sessions to it.
    val client = FrameConnection(wireLifetime, "client", server = false)
    val reconnector = Reconnector(wireLifetime, transports, client)
    val retryConnection = RetryConnection(wireLifetime, reconnector, 0, 5000)
    // Must run before the next line reads reconnector.session, which stays null until a connect
    // has succeeded.
    RetryConnection.runConnect(retryConnection)
    val session = reconnector.session ?: error("no session")
    val clientId = ClientId("client-1")
    ClientSessionsUtil.currentSession = ClientAppSession(clientId)
    val registry = ClientConnectionRegistry(lifetime)
    val handle = WireEntry.create(clientId, "localhost", session, wireLifetime).also { registry.register(clientId, it) }.connection.handle
    // When the wire ends, its current session's transport is closed too. The handle is read at
    // that moment, so a reattached session is the one closed.
    wireLifetime.onTermination { handle.clientSession?.transport?.close() }
    // When the wire's transport is lost, the reconnect launcher runs and the wire follows the session it attaches.
    fun follow(session: ClientSession) {
      session.lifetime.onTermination {
        wireLifetime.coroutineScope.launch {
          DisconnectLambda(retryConnection)()
          reconnector.session?.let { handle.attach(it); follow(it) }
        }
      }
    }
    follow(session)
    handle.status.change.advise(lifetime) { println("wire state -> \"$it\" (${it.state})") }

    // Ping figures: a reconnect request answered by the backend over the wire's current session, once that session
    // was resynchronised, and a hop onto the UI thread.
    val directPings = Property(0)
    val uiPings = Property(0)
    // Times a reconnect request and its answer on the current session, every 50 ms, only while the
    // wire is connected. A failure or a 5 s timeout leaves the last figure shown. For example,
    // 12,400,000 ns becomes 12 ms.
    lifetime.coroutineScope.launch(Dispatchers.IO) {
      while (isActive) {
        val current = handle.clientSession
        if (current != null && handle.connected.value) {
          val started = System.nanoTime()
          runCatching {
            current.sender.send(FrameCodec.reconnectRequest(0))
            withTimeoutOrNull(5.seconds) { current.sender.receive() }
          }.getOrNull()?.let { directPings.set(((System.nanoTime() - started) / 1_000_000).toInt()) }
        }
        delay(50)
      }
    }
    // Times how long an empty block waits for the UI thread, every 300 ms, so a UI delay set in
    // the tab shows up here.
    lifetime.coroutineScope.launch {
      while (isActive) {
        val started = System.nanoTime()
        withContext(Dispatchers.EDT) {}
        uiPings.set(((System.nanoTime() - started) / 1_000_000).toInt())
        delay(300)
      }
    }

    val state = ConnectionConfigurationWidgetState()
    val project = object : Project {}
    val tab = object : ConnectionConfigInternalWidgetTab() {
      override fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel =
        object : ConnectionConfigInternalWidgetModel(lifetime, project) {
          override val componentState get() = state
          override fun getUiPings(project: Project) = uiPings
          override fun getDirectPings(project: Project) = directPings
          override val wireStorage get() = registry
        }

      // Closes the current session's transport. If that ends the session's lifetime, follow runs
      // the reconnect.
      override fun dropTransport(project: Project) = handle.clientSession!!.transport.close()
      override fun dropWire(project: Project) = registry.unregister(clientId)
    }

    println("isAvailable: ${tab.isAvailable(project)}")
    // The early return still passes through finally, so the lifetime is terminated.
    if (!tab.isAvailable(project)) return@runBlocking
    val control = withContext(Dispatchers.EDT) { tab.getControl(lifetime.createNested(), project) }
    var shown = withContext(Dispatchers.EDT) { control.render() }
    // Acts as the user on the UI thread, waits for the live values to follow, and prints the tree or what changed.
    suspend fun step(title: String, whole: Boolean = false, action: () -> Unit) {
      println("\n== $title")
      withContext(Dispatchers.EDT) { action() }
      delay(1500)
      val now = withContext(Dispatchers.EDT) { control.render() }
      if (whole) print(now) else changes(shown, now).forEach(::println)
      shown = now
    }

    print("\n== control built\n$shown")
    // single() throws unless the control holds exactly one checkbox.
    step("widget on (checkbox)", whole = true) { control.findAll<BeCheckbox>().single().click() }
    val boxes = control.findAll<BeTextBox>()
    // The indexes follow the order findAll returns. The step titles read them as direct delay, UI
    // delay and idle timeout.
    step("direct delay 100, UI delay 300 typed") { boxes[0].type("100"); boxes[1].type("300") }
    println("sender.pingDelay = ${handle.clientSession!!.sender.pingDelay}")
    step("idle timeout: -5 typed") { boxes[2].type("-5") }
    // Printed after the step so the effect of the negative entry on the setting can be seen.
    println("settings idleTimeout = ${ConnectionSettings.idleTimeout.value}")
    // Switches the widget through the application message bus instead of the checkbox.
    step("widget off (listener topic)") { application.messageBus.publish(ConnectionConfigurationWidgetInternalListener.TOPIC) { onStateChanged(false) } }
    step("widget on (listener topic)") { application.messageBus.publish(ConnectionConfigurationWidgetInternalListener.TOPIC) { onStateChanged(true) } }
    (1..5).forEach { client.sendBytes(byteArrayOf(it.toByte())) }
    step("drop transport pressed, then 5 more messages sent") {
      // Button 0 is taken as drop transport and button 1 as drop wire. Messages 6 to 10 are sent
      // right after the transport is closed.
      control.findAll<BeButton>()[0].click()
      (6..10).forEach { client.sendBytes(byteArrayOf(it.toByte())) }
    }
    println("session: $session -> ${handle.clientSession}, sender.pingDelay = ${handle.clientSession!!.sender.pingDelay}")
    // Waits at most 5 s for all ten bytes; on timeout the next line prints whatever arrived.
    withTimeoutOrNull(5.seconds) { while (backend.received.size < 10) delay(50) }
    println("backend got messages: ${backend.received.map { it.single().toInt() }}")
    step("drop wire pressed") { control.findAll<BeButton>()[1].click() }
    // After unregistering, both the registry entry and the wire lifetime are checked.
    println("wire in registry: ${registry.find(clientId) != null}, wire lifetime alive: ${wireLifetime.isAlive}")
  }
  finally {
    lifetime.terminate()
  }
}

/** Lines gone from the tree (-) and lines new in it (+). */
private fun changes(before: String, after: String): List<String> {
  // Blank lines are dropped, but lines are compared untrimmed, so a change of indentation counts
  // as a change.
  val old = before.lines().filter { it.isNotBlank() }
  val new = after.lines().filter { it.isNotBlank() }
  // remove drops one occurrence at a time, so duplicates count. For example, old [a, a, b] and new
  // [a, c] give gone [a, b] and added [c].
  val gone = old.toMutableList().apply { new.forEach { remove(it) } }
  val added = new.toMutableList().apply { old.forEach { remove(it) } }
  return gone.map { "- ${it.trim()}" } + added.map { "+ ${it.trim()}" }
}
