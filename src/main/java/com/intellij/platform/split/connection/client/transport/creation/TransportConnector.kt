/*
 * Keeps a concurrent list of endpoints and, on connectAll, launches one ConnectionAttempt
 * coroutine per endpoint on the shared connection scope. All attempts share a single
 * CompletableFuture, a finished counter and a nested lifetime. The caller suspends until that
 * future yields a session or the creation timeout elapses. Attempts report back through the
 * companion: onCreatorFinished counts finished attempts and fails the future once the count
 * reaches the number of registered endpoints, while releaseTransportOf and verifyTransportOf let
 * an attempt send a release frame or wait for an acknowledgement. Log text comes from a packed
 * string table that is decoded lazily and cached per index.
 */
package com.intellij.platform.split.connection.client.transport.creation

import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import com.intellij.platform.split.connection.core.ConnectionScopes
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.channel.frame.ControlAck
import com.intellij.platform.split.connection.channel.frame.FrameCodec
import com.intellij.platform.split.connection.client.transport.retry.ConnectionException
import com.intellij.platform.split.connection.creation.ClientSession
import com.intellij.platform.split.connection.creation.ConnectionAttempt
import com.intellij.platform.split.connection.creation.Endpoint
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Registry and orchestrator for transport creators.
 * 
 * [connectAll] starts all registered creators in parallel and waits,
 * up to the configured timeout, for a session to be established.
 * 
 * Usage:
 * ```
 * val registry = TransportConnector(lifetime)
 * registry.register(tcpEndpoint)
 * registry.register(wsEndpoint)
 * 
 * val session = registry.connectAll(lifetime)
 * // Use session.channel, session.sender
 * ```
 * 
 * Connection timeouts come from [ConnectionSettings].
 */
class TransportConnector(
  private val lifetime: Lifetime,
) : TransportRegistry {
  
  /**
   * Concurrent so register may run while connectAll is working; connectAll launches from a
   * snapshot copy of this list.
   */
  private val creatorList = ContainerUtil.createConcurrentList<Endpoint>()
  
  /** Get all registered creators */
  override val creators: List<Endpoint>
    get() = creatorList.toList()
    
  /** Get next session ID value */
  val nextIdValue: Int
    get() = nextId.get()
  
  /**
   * Register a transport creator.
   */
  override fun register(creator: Endpoint) {
    // Duplicates are kept, so registering the same endpoint twice launches two attempts for it.
    creatorList.add(creator)
  }
  
  /**
   * Register multiple transport creators.
   */
  override fun registerAll(creators: List<Endpoint>) {
    // Each endpoint is added separately, so another thread may observe only part of the batch.
    creators.forEach { register(it) }
  }
  
  /**
   * Get creators of specific type.
   */
  override fun getCreatorsByType(transportType: TransportType): List<Endpoint> {
    // Filters the live list and returns a new list, so later registrations do not appear in the
    // result.
    return creatorList.filter { it.type == transportType }
  }
  
  /**
   * Connect using all registered creators in parallel.
   * Waits up to the configured timeout ([ConnectionSettings]) for a session.
   * 
   * @return the established session
   * @throws ConnectionException if no creators are registered
   * @throws IllegalStateException if no session is established within the timeout
   */
  override suspend fun connectAll(lifetime: Lifetime): ClientSession {
    // Long.toInt keeps only the low 32 bits of the literal; this key is passed to every
    // decodeString call in this method.
    val key = 48683312536060L.toInt()
    logger.info(decodeString(-141755622, -141772531, key) + creatorList.size)
    
    // An empty registry fails before a lifetime is created or a session ID is consumed.
    if (creatorList.isEmpty()) {
      throw ConnectionException(decodeString(-141755623, -141786285, key))
    }
    
    val result = CompletableFuture<ClientSession>()
    // Nested under the connector's own lifetime, not under the lifetime parameter;
    // onCreatorFinished terminates it.
    val sessionLifetimeDef = this.lifetime.createNested()
    // The counter lives in the companion, so IDs are unique across every connector in the process:
    // the first call gets 0, the next gets 1.
    val sessionId = nextId.getAndIncrement()
    val sessionPrefix = decodeString(-141755624, 141758207, key) + sessionId
    
    // The caller's lifetime is used only for this debug log line.
    lifetime.onTermination {
      logDebug(sessionPrefix + decodeString(605382078, -605386075, 88747514611531L.toInt()))
    }
    
    // Shared by all attempts; onCreatorFinished increments it once per call.
    val finishedCount = AtomicInteger(0)
    
    // Start all creators concurrently
    creatorList.toList().forEach { creator ->
      val creatorPrefix = decodeString(-141755625, -141762559, key) + creator.type.stringId +
        decodeString(-141755626, -141760128, key) + sessionId
      
      // The guard avoids building the message when debug logging is off.
      if (logger.isDebugEnabled) {
        logger.debug(creatorPrefix + decodeString(-141755627, 141757405, key) + creator.name)
      }
      
      // The coroutines are launched on the shared scope, not as children of the caller, so the
      // timeout below does not cancel them.
      ConnectionScopes.scope.coroutineScope.launch(ConnectionScopes.dispatcher) {
        // Every attempt receives the same result future, counter and lifetime definition, so
        // whichever completes the future decides the outcome for all.
        ConnectionAttempt(
          sessionLifetimeDef,
          creator,
          creatorPrefix,
          sessionId,
          this@TransportConnector,
          result,
          finishedCount,
          sessionPrefix
        ).run()
      }
    }
    
    // Wait for a session up to the timeout
    val timeout = ConnectionSettings.creationTimeout.value
    logger.info(sessionPrefix + decodeString(-141755628, 141764355, key) + timeout +
      decodeString(-141755629, 141767634, key))
    
    // withTimeoutOrNull yields null only when the timeout elapses before awaitConnectionOf
    // returns.
    val winner = withTimeoutOrNull(timeout) {
      AwaitConnection.awaitConnectionOf(result, sessionPrefix)
    }
    
    // A timeout surfaces as IllegalStateException, not ConnectionException, so callers must catch
    // both.
    if (winner == null) {
      throw IllegalStateException(decodeString(-141755630, -141783190, key) + timeout)
    }
    
    logger.info(sessionPrefix + decodeString(-141755631, 141779441, key) + winner.name)
    
    return winner
  }
  
  /**
   * Sends the frame built from the transport's channel through its sender.
   */
  private fun releaseTransport(creatorName: String, transportInfo: ClientSession) {
    val key = 37994769439958L.toInt()
    logger.info(creatorName + decodeString(1488748069, 1488739128, key) + transportInfo.name)
    
    // The frame is built from the session's own channel and sent on that same session's sender.
    val releaseFrame = FrameCodec.encode(transportInfo.channel)
    
    transportInfo.sender.send(releaseFrame)
  }
  
  /**
   * Awaits a frame for the transport within the configured verify timeout
   * ([ConnectionSettings.verifyTimeout]).
   * 
   * @return true if a [ControlAck] arrived and is accepted, false on timeout or any other frame
   */
  private suspend fun verifyTransport(creatorName: String, transportInfo: ClientSession): Boolean {
    val key = 14013298871793L.toInt()
    // Read on each call, so a changed setting applies to the next verification.
    val verifyTimeout = ConnectionSettings.verifyTimeout.value
    
    logger.info(creatorName + decodeString(-1179406589, 1179412177, key) + transportInfo.name +
      decodeString(-1179406592, -1179416853, key) + verifyTimeout)
    
    val ackFrame = withTimeoutOrNull(verifyTimeout) {
      VerifyTransport.verifyTransportOf(transportInfo)
    }
    
    // Null means the timeout elapsed; this is logged at debug level, unlike an unexpected frame,
    // which is logged as a warning.
    if (ackFrame == null) {
      logger.debug(creatorName + decodeString(-1179406591, 1179396641, key) + verifyTimeout)
      return false
    }
    
    return when (ackFrame) {
      is ControlAck -> {
        // A ControlAck decides the result through its isAccepted flag alone.
        ackFrame.isAccepted
      }
      else -> {
        logger.warn(creatorName + decodeString(-1179406586, 1179407674, key) + ackFrame)
        false
      }
    }
  }
  
  /**
   * Companion state is shared by every connector instance: the session counter and both string
   * caches.
   */
  companion object {
    // Per-byte offsets used when unmasking a stored string
    private val seedTable = intArrayOf(
      175, 109, 211, 72, 106, 46, 139, 69, 116, 197,
      62, 100, 71, 246, 60, 29, 132, 165, 99, 188,
      104, 196, 253, 255, 16, 96, 102, 120, 213, 207,
      42, 182, 247, 81, 233, 217, 119, 162, 205, 88,
      143, 160, 166, 248, 237, 245, 158, 190, 192, 117,
      148, 149, 75, 137, 129, 239, 145, 41, 28, 183,
      125, 209, 128, 39, 131, 33, 151, 133, 250, 142,
      167, 193, 140, 203, 114, 201, 4, 152, 169, 6,
      5, 103, 176, 23, 21, 86, 10, 77, 20, 78,
      138, 53, 107, 168, 144, 135, 189, 43, 226, 11,
      44, 126, 185, 223, 1, 22, 215, 87, 220, 105,
      181, 178, 45, 127, 82, 38, 92, 191, 31, 225,
      174, 108, 0, 236, 30, 26, 67, 9, 17, 130,
      91, 157, 198, 234, 12, 63, 195, 208, 19, 15,
      186, 85, 214, 238, 153, 83, 110, 66, 179, 65,
      134, 184, 52, 161, 164, 36, 84, 61, 111, 32,
      218, 210, 79, 251, 48, 228, 121, 216, 241, 98,
      204, 141, 147, 18, 180, 221, 224, 123, 146, 35,
      124, 115, 242, 231, 54, 173, 156, 14, 76, 68,
      202, 57, 64, 155, 150, 58, 136, 25, 3, 172,
      227, 80, 232, 93, 70, 163, 90, 101, 254, 55,
      219, 212, 13, 37, 118, 112, 154, 95, 177, 199,
      171, 200, 229, 94, 89, 222, 49, 73, 240, 244,
      122, 97, 113, 230, 194, 7, 34, 252, 59, 170,
      206, 50, 51, 40, 27, 243, 24, 8, 47, 2,
      74, 249, 187, 159, 56, 235,
    )
    
    /**
     * Built once during class initialisation; decodeString indexes into it.
     */
    private val encodedStrings: Array<String?> = readStringTable()
    /**
     * Filled lazily without locking, so two threads may decode the same entry at once; both
     * compute and store the same value.
     */
    private val decodedStrings = arrayOfNulls<String>(27)
    
    private val nextId = AtomicInteger(0)
    
    // Two packed blocks of length-prefixed chunks, each masked with its own key
    private fun readStringTable(): Array<String?> {
      // Each character is XORed with the block key combined with masks[index % 7], so the mask
      // cycles every seven characters.
      val masks = intArrayOf(110, 107, 1, 35, 36, 77, 30)
      val strings = arrayOfNulls<String>(27)
      var count = 0
      // Each pair holds a packed block and its key; an empty block is skipped.
      for ((packed, mask) in arrayOf("" to 34, "" to 125)) {
        if (packed.isEmpty()) continue
        // The first chunk is 21 characters long. Offset starts at -1 and becomes 0, the chunk
        // covers 0 until 21, then the character at 21 gives the next length, and the increment
        // moves past it to 22.
        var chunkLength = '\u0015'.code
        var offset = -1
        do {
          offset++
          val chars = packed.substring(offset, offset + chunkLength).toCharArray()
          var index = 0
          do {
            chars[index] = (chars[index].code xor (mask xor masks[index % 7])).toChar()
            index++
          } while (index < chars.size)
          // The count carries across blocks, so the second block's strings follow the first
          // block's.
          strings[count++] = String(chars).intern()
          offset += chunkLength
          if (offset < packed.length) {
            chunkLength = packed[offset].code
          }
        } while (offset < packed.length)
      }
      return strings
    }
    
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result must fall below 27 or the array access
      // throws.
      val index = (id xor key xor 0x22e3) and 0xffff
      if (decodedStrings[index] == null) {
        // A missing table entry returns at once without caching anything.
        val chars = encodedStrings[index]?.toCharArray() ?: return ""
        // The shift comes from the seed table, looked up by the low byte of the first stored
        // character.
        val shift = seedTable[chars[0].code and 0xff]
        val mixed = seed xor key
        // Subtraction wraps into 0 to 255: 10 minus 30 gives -20, which becomes 236.
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        // Even and odd positions use separate running keys. After each character, the key is
        // rotated right by three bits within a byte and XORed with the decoded character, so each
        // output depends on the earlier outputs of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
    
    /**
     * Called as attempts finish; the first call terminates the lifetime shared by every attempt of
     * the session.
     */
    fun onCreatorFinished(
      finishedCount: AtomicInteger,
      registry: TransportConnector,
      result: CompletableFuture<ClientSession>,
      sessionPrefix: String,
      sessionId: Int,
      creatorPrefix: String,
      creator: Endpoint,
      sessionLifetimeDef: LifetimeDefinition,
    ) {
      val key = 123194528806854L.toInt()
      if (logger.isDebugEnabled) {
        logger.debug(creatorPrefix + decodeString(1981846834, 1981867801, key) + creator.name)
      }
      
      // With three endpoints, the calls see 1, 2 and 3, and only the third reaches the failure
      // branch.
      val finished = finishedCount.incrementAndGet()
      sessionLifetimeDef.terminate(true)
      
      // The comparison uses the current list size, not the snapshot connectAll launched from, so
      // registrations made meanwhile raise the target. completeExceptionally has no effect if the
      // future already holds a session.
      if (finished == registry.creatorList.size) {
        result.completeExceptionally(
          ConnectionException(
            sessionPrefix + decodeString(1981846845, 1981867573, key) + registry.creatorList.size +
              decodeString(1981846844, 1981846880, key) + sessionId +
              decodeString(1981846847, 1981859917, key),
          ),
        )
      }
    }
    
    /**
     * Gives code outside the class access to the private release and verify methods.
     */
    fun releaseTransportOf(transportConnector: TransportConnector, tag: String, transportInfo: ClientSession) {
      transportConnector.releaseTransport(tag, transportInfo)
    }
    
    suspend fun verifyTransportOf(transportConnector: TransportConnector, tag: String, transportInfo: ClientSession): Boolean {
      return transportConnector.verifyTransport(tag, transportInfo)
    }
    
    fun logDebug(msg: String) {
      if (logger.isDebugEnabled) {
        logger.debug(msg)
      }
    }
  }
}
