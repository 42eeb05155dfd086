package com.intellij.platform.split.connection.retry

import com.intellij.platform.split.connection.client.transport.creation.TransportRegistry
import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.flow.EstablishedStatus
import com.intellij.platform.split.connection.flow.ConnectedProperty
import com.intellij.platform.split.connection.flow.FrameConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.time.Duration.Companion.milliseconds

/** Attaches a new session from the [registry] to the [connection] and resends what the peer has not confirmed. */
internal class Reconnector(private val lifetime: Lifetime, private val registry: TransportRegistry, private val connection: FrameConnection) {
  /** The session the last reconnect attached; null while none did. */
  @Volatile
  var session: ClientSession? = null
    private set

  companion object {
    /**
     * Tries from [startMillis] after the start until one try succeeds; no try starts once [endMillis] after the start
     * have passed. A transport that dies during a try fails that try only.
     */
    suspend fun reconnect(reconnector: Reconnector, startMillis: Long, endMillis: Long) {
      // Cleared first, so a waiting caller sees no session until this reconnect succeeds.
      reconnector.session = null
      // Measured before the initial delay, so endMillis counts from the call and includes
      // startMillis.
      val start = System.currentTimeMillis()
      delay(startMillis)
      while (reconnector.lifetime.isAlive) {
        try {
          val session = reconnector.registry.connectAll(reconnector.lifetime)
          // Attached before resending so pending frames go over the new session. The session is
          // published only after both steps succeed.
          reconnector.connection.attachTransport(session)
          reconnector.connection.resendPendingFrames(session)
          reconnector.session = session
          return
        }
        catch (e: Exception) {
          // Rethrows when this coroutine itself was cancelled; any other cancellation only fails
          // this try.
          if (e is CancellationException) currentCoroutineContext().ensureActive()
          LogHolder.log.info("reconnect failed: ${e.message}")
        }
        val left = endMillis - (System.currentTimeMillis() - start)
        if (left <= 0) return
        // Capped by the time left, so the wait never runs past endMillis. For example, with start
        // 1000, end 10000 and poll 500, tries begin near 1 s and recur until 10 s.
        delay(minOf(ConnectionSettings.pollInterval.value, left.milliseconds))
        if (System.currentTimeMillis() - start >= endMillis) return
      }
    }
  }
}

/** A connection that reconnects through its [reconnector]; [connected] tells how it went. */
internal class RetryConnection(
  private val lifetime: Lifetime,
  private val reconnector: Reconnector,
  private val startMillis: Long,
  private val endMillis: Long,
) {
  val connected = ConnectedProperty()

  companion object {
    /** Runs the reconnect launcher to its end from the start status; the status is established when a session was attached. */
    suspend fun runConnect(connection: RetryConnection) {
      connection.connected.reset()
      ConnectionLauncher(connection.reconnector, connection.startMillis, connection.endMillis)(connection.lifetime.coroutineScope).join()
      if (connection.reconnector.session != null) connection.connected.set(EstablishedStatus)
    }
  }
}
