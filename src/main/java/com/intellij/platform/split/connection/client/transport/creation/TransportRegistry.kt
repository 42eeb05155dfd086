/*
 * Declares the registry of endpoints a client connects through, with a suspending connectAll that
 * yields one session. The helpers suspend on a future completed by whichever creator succeeds.
 * They also read the peer's next frame as its answer to the release frame.
 */
package com.intellij.platform.split.connection.client.transport.creation

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.channel.frame.Frame
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.creation.Endpoint
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture

internal val logger: Logger = Logger.getInstance(TransportConnector::class.java)

interface TransportRegistry {
  val creators: List<Endpoint>
  fun register(creator: Endpoint)
  fun registerAll(creators: List<Endpoint>)
  fun getCreatorsByType(transportType: TransportType): List<Endpoint>
  suspend fun connectAll(lifetime: Lifetime): ClientSession
}

internal class AwaitConnection {
  companion object {
    /** The session the first verified creator completes [result] with; throws when every creator failed. */
    suspend fun awaitConnectionOf(result: CompletableFuture<ClientSession>, sessionPrefix: String): ClientSession {
      logger.debug("$sessionPrefix awaiting a session")
      // Suspends until the future completes. An exceptional completion is rethrown here to the
      // caller.
      return result.await()
    }
  }
}

internal object VerifyTransport {
  /** The peer's answer to the release frame. */
  suspend fun verifyTransportOf(session: ClientSession): Frame = session.sender.receive()
}
