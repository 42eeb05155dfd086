/*
 * Discovers this host's public address as seen by STUN servers, sending binding requests over a
 * caller-supplied datagram socket. getStunnedAddress starts one maintainStunServerConnection
 * worker per server under a nested lifetime, and each worker resends one encoded request until
 * that lifetime ends. Replies are read through addStunPacketsHandler, which completes the worker's
 * future with the mapped address. The first address reported wins; a timeout or failure gives
 * null. Log texts come from decryptString, which reads a table filled at object initialisation by
 * unpackStrings and decodeChunk.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.codeWithMe.model.Reflect
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack

object StunConnector {
  // Per-position masks used when unpacking the packed string table
  private val CHUNK_MASKS = intArrayOf(113, 66, 47, 7, 93, 116, 79)

  // Substitution table indexed by the first character of an encrypted string
  private val KEY_TABLE = intArrayOf(
    106, 222, 65, 7, 31, 84, 217, 208, 43, 246, 55, 48, 163, 18, 186, 138,
    32, 19, 80, 89, 196, 231, 127, 66, 0, 167, 234, 248, 136, 72, 87, 50,
    240, 200, 39, 149, 166, 116, 74, 226, 154, 41, 24, 168, 86, 67, 88, 238,
    113, 254, 38, 35, 9, 247, 172, 70, 115, 237, 159, 221, 139, 120, 90, 135,
    197, 210, 158, 128, 82, 81, 205, 142, 40, 37, 162, 146, 164, 26, 20, 51,
    44, 182, 151, 255, 58, 177, 223, 21, 178, 225, 71, 104, 111, 202, 155, 183,
    189, 169, 198, 124, 193, 96, 91, 131, 17, 230, 249, 239, 53, 79, 10, 33,
    156, 57, 23, 27, 181, 137, 75, 118, 195, 170, 141, 109, 129, 194, 227, 97,
    228, 45, 3, 153, 13, 60, 92, 134, 213, 103, 14, 85, 171, 215, 244, 42,
    132, 165, 122, 52, 61, 63, 235, 8, 102, 56, 148, 112, 130, 192, 224, 187,
    157, 160, 119, 54, 30, 62, 203, 185, 114, 219, 140, 76, 133, 1, 121, 105,
    47, 144, 95, 83, 93, 108, 229, 211, 110, 68, 28, 250, 188, 245, 243, 100,
    152, 212, 117, 251, 46, 176, 12, 214, 69, 174, 241, 233, 143, 34, 15, 11,
    29, 209, 150, 161, 218, 253, 190, 252, 25, 125, 236, 64, 199, 99, 16, 206,
    204, 126, 77, 173, 59, 6, 201, 184, 107, 175, 94, 145, 78, 22, 191, 220,
    73, 216, 232, 49, 5, 2, 179, 123, 207, 36, 242, 98, 147, 101, 180, 4,
  )

  /**
   * Filled by two unpackStrings calls; the second starts at the slot count returned by the first,
   * so its entries follow the first call's entries.
   */
  private val encryptedStrings: Array<String?> = arrayOfNulls<String>(38).also { table ->
    val count = unpackStrings("", 8, 84, table, 0)
    unpackStrings("", 9, 67, table, count)
  }

  /**
   * Lazily filled cache, indexed by the same slot as encryptedStrings, holding each entry after
   * decryptString has decoded it once.
   */
  private val decryptedStrings = arrayOfNulls<String>(38)

  private val logger: Logger = Logger.getInstance(StunConnector::class.java)

  /**
   * One stack shared by every call, used here only to encode binding requests.
   */
  private val stunStack = StunStack()

  /**
   * Keeps sending STUN binding requests to the server until the lifetime ends.
   * Completes the future with the mapped address from a response.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    val seed = 70335472680085L
    val future = CompletableFuture<InetSocketAddress>()
    // The Long seed is truncated by toInt and passed as the key argument. Appending the local
    // address gives each socket's worker its own thread name.
    val stunWorkerThreadName = decryptString(-1088248037, 1088231340, seed.toInt()) + socket.localAddress
    // A daemon thread, so a worker that is still running does not keep the JVM alive.
    val thread = thread(isDaemon = true, name = stunWorkerThreadName) {
      val threadSeed = 108665281247565L
      try {
        logger.info(decryptString(1686332108, -1686330780, threadSeed.toInt()) + stunTurnUrl)
        // The server name is resolved once per worker. If resolution fails, the Throwable branch
        // logs an error and the future is never completed.
        val address = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // The lifetime may have ended while the name was resolving, so the worker stops before it
        // sends anything.
        if (lifetime.isNotAlive) {
          logger.debug(stunWorkerThreadName + decryptString(1686332107, -1686311258, threadSeed.toInt()))
          return@thread
        }

        // The reply handler is registered before the first send, so an early reply is not lost.
        // Only the first complete call takes effect, though the handler runs for every reply.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { future.complete(it) }
        // The request is built and encoded once, and the loop resends the same bytes.
        val request = TurnRequestCreator.create(decryptString(1686332106, -1686328445, threadSeed.toInt())) {
          MessageFactory.createBindingRequest().also {
            it.putAttribute(AttributeFactory.createChangeRequestAttribute())
          }
        }
        val encodedRequest = request.encode(stunStack)
        // Thread.interrupted clears the interrupt flag as it checks it.
        while (lifetime.isAlive && !Thread.interrupted()) {
          logger.trace { decryptString(1686332105, 1686330922, threadSeed.toInt()) + stunTurnUrl.protocol.name + decryptString(1686332104, 1686327170, threadSeed.toInt()) + socket.localAddress + decryptString(1686332119, -1686330576, threadSeed.toInt()) + address }
          // A failed send is only logged at debug level, and the loop keeps trying on the next
          // tick.
          runCatching {
            socket.send(encodedRequest, address)
          }.onFailure { logger.debug(decryptString(1686332118, -1686339487, threadSeed.toInt()) + stunTurnUrl.protocol.name + decryptString(1686332117, -1686315121, threadSeed.toInt()) + socket.localAddress + decryptString(1686332116, -1686320649, threadSeed.toInt()) + address + decryptString(1686332115, -1686337446, threadSeed.toInt()) + it.message, it) }

          // An interrupt during this sleep leaves the loop through the InterruptedException
          // branch.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (_: InterruptedException) {
        logger.trace { stunWorkerThreadName + decryptString(1686332114, 1686318210, threadSeed.toInt()) }
      }
      catch (throwable: Throwable) {
        logger.error(stunWorkerThreadName + decryptString(1686332113, -1686310070, threadSeed.toInt()) + throwable.message, throwable)
      }
    }
    // When the lifetime ends, the worker is handed to ThreadUtil.gracefullyJoinThread. Its loop
    // notices the dead lifetime within about one pingDelay.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }
    // In this method the future is only ever completed normally, with a mapped address. It stays
    // incomplete if no reply arrives.
    return future
  }

  /**
   * @return null when connection could not be made
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val seed = 8888360112069L
    val future = CompletableFuture<InetSocketAddress?>()
    val startTime = try {
      // The Long from Reflect.method is kept, and a later Reflect value minus it is logged.
      // InvocationTargetException is unwrapped so callers see the underlying exception.
      Reflect.method(1030975798721601282L, seed).invoke(null, *Reflect.arguments()) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    // A nested lifetime owns every worker and packet handler started below, and the finally block
    // ends all of them.
    val definition = lifetime.createNested()
    try {
      val childLifetime = definition.lifetime
      val futures = servers.map { url ->
        logger.debug { decryptString(-2072800183, 2072779773, seed.toInt()) + url }
        // All workers share one socket; each handler only sees packets from its own server's
        // address.
        val f = maintainStunServerConnection(childLifetime, socket, url)
        f.whenComplete { stunnedAddress, throwable ->
          val lambdaSeed = 113183866580638L
          if (logger.isTraceEnabled) {
            logger.trace { decryptString(1406596365, -1406577881, lambdaSeed.toInt()) + stunnedAddress }
          }
          // An exceptional completion is logged and does not complete the shared future, so other
          // servers can still answer.
          if (throwable != null) {
            return@whenComplete logger.error(decryptString(1406596366, -1406586673, lambdaSeed.toInt()) + url + "", throwable)
          }

          val now = try {
            Reflect.method(8004495103617285721L, lambdaSeed).invoke(null, *Reflect.arguments()) as Long
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }
          logger.info(decryptString(1406596367, 1406588257, lambdaSeed.toInt()) + stunnedAddress + decryptString(1406596360, 1406582360, lambdaSeed.toInt()) + url + decryptString(1406596361, -1406584181, lambdaSeed.toInt()) + (now - startTime) + decryptString(1406596362, -1406576119, lambdaSeed.toInt()))
          // The first server to answer decides the result; later complete calls have no effect.
          future.complete(stunnedAddress)
        }
      }

      // allOf finishes only after every worker future has finished. If any of them failed, null is
      // offered, which has no effect once an address has already been set.
      CompletableFuture.allOf(*futures.toTypedArray()).whenComplete { _, throwable ->
        if (throwable != null) {
          future.complete(null)
        }
      }

      val stunnedAddress = try {
        // With the defaults, a 4 s timeout and a 1 s pingDelay, each server gets about four
        // requests before timing out.
        withTimeout(timeout) {
          future.await()
        }
      }
      catch (_: TimeoutCancellationException) {
        logger.info(decryptString(-2072800184, 2072804018, seed.toInt()) + Formats.formatDuration(timeout))
        null
      }
      // Null here means either the timeout expired or the allOf failure path ran.
      if (stunnedAddress == null) {
        logger.info(decryptString(-2072800185, -2072802570, seed.toInt()) + servers)
      }
      return stunnedAddress
    }
    finally {
      // Runs on success, timeout, exception or coroutine cancellation, stopping the workers and
      // removing their packet handlers.
      definition.terminate()
    }
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    var loggedMappedAddress = false
    // The server address is resolved again here, separately from the worker's own lookup.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes ->
      val seed = 62655309427316L
      val bindingResponse = try {
        Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (e: StunException) {
        // A packet that does not decode as a STUN message is logged and dropped.
        return@adviseOnSpecificAddressPackets logger.warn(decryptString(-326522402, 326522230, seed.toInt()), e)
      }

      // The MAPPED_ADDRESS attribute is used when present; otherwise TurnAttributeCollector
      // extracts the address.
      val mappedAddressAttribute = (bindingResponse.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute)?.address
                                   ?: TurnAttributeCollector.getMappedAddress(bindingResponse)
      val mappedAddress = InetSocketAddress(mappedAddressAttribute.address, mappedAddressAttribute.port)

      // The flag belongs to one registration, meaning one server per call. That server's first
      // reply is logged at info level and later ones at trace level.
      if (!loggedMappedAddress) {
        logger.info(decryptString(-326522403, 326528513, seed.toInt()) + stunTurnUrl.protocol.name + decryptString(-326522406, -326503827, seed.toInt()) + mappedAddress)
        loggedMappedAddress = true
      }
      else {
        logger.trace { decryptString(-326522401, 326519317, seed.toInt()) + stunTurnUrl.protocol.name + decryptString(-326522404, 326504205, seed.toInt()) + mappedAddress }
      }

      handler(mappedAddress)
    }
  }

  // Splits a length-prefixed packed blob into table entries, starting at the given slot; returns the next free slot
  private fun unpackStrings(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    // An empty blob adds nothing and returns start unchanged.
    if (blob.isEmpty()) return start
    var count = start
    // Chunk layout: the first length is given by firstLength; after each chunk, the next
    // character's code is the following chunk's length. Example: firstLength 3 and the blob "abc",
    // char(2), "de" (length 6). This takes substring(0,3), reads length 2 at position 3, takes
    // substring(4,6), reaches position 6 and returns start+2.
    var position = -1
    var length = firstLength
    while (true) {
      position++
      table[count++] = decodeChunk(blob.substring(position, position + length), key)
      position += length
      if (position >= blob.length) {
        return count
      }
      length = blob[position].code
    }
  }

  private fun decodeChunk(chunk: String, key: Int): String {
    val chars = chunk.toCharArray()
    var index = 0
    do {
      // Each character is XORed with key XOR a mask that repeats every 7 positions. Because this
      // is a do-while, the chunk must not be empty, or chars[0] fails.
      chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
      index++
    }
    while (index < chars.size)
    return String(chars).intern()
  }

  // Decrypts the table entry selected by id and key, caching the result
  private fun decryptString(id: Int, salt: Int, key: Int): String {
    // Only the low 16 bits of id XOR key XOR the constant are kept. The result must be below 38,
    // the table size, or the lookup throws.
    val index = (id xor key xor 0xffff9b8a.toInt()) and 0xffff
    decryptedStrings[index]?.let { return it }
    // A slot without an entry yields an empty result, and nothing is cached for it.
    val chars = encryptedStrings[index]?.toCharArray() ?: return ""
    // The low byte of the first character selects the shift taken from KEY_TABLE.
    val shift = KEY_TABLE[chars[0].code and 0xff]
    val mixed = salt xor key
    // Two running keys start from the low and second bytes of salt XOR key, minus the shift,
    // wrapped into 0..255. For example, byte 10 with shift 20 gives -10, which becomes 246.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even positions use evenKey and odd positions use oddKey. After each character, its key is
    // rotated right by 3 within 8 bits and XORed with the decoded character. Each key therefore
    // depends on the text decoded so far, so decoding must run in order from the start.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // The decoded string is interned and cached, so later calls for the same slot return it
    // without recomputing.
    val result = String(chars).intern()
    decryptedStrings[index] = result
    return result
  }
}
