/*
 * Runs a single attempt to obtain a ClientSession from an endpoint and hand it to a future. run()
 * opens a nested lifetime, connects, initializes the connection with the retry count, releases and
 * then verifies its transport, and completes the future. Each exit without a completed future
 * reports to TransportConnector.onCreatorFinished with the same attempt counter, future, target
 * and lifetime. Log texts come from the companion, which fills a table of strings in its init
 * block and turns each entry into a readable message the first time decryptString asks for it,
 * caching the result per slot.
 */
package com.intellij.platform.split.connection.creation

import com.intellij.platform.split.connection.client.transport.creation.TransportConnector
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * Every constructor value is passed unchanged to onCreatorFinished on each failure path, so the
 * connector receives the same counter, future and lifetime that this attempt used.
 */
internal class ConnectionAttempt(
  private val parentLifetime: LifetimeDefinition,
  private val endpoint: Endpoint,
  private val connectionName: String,
  private val retryCount: Int,
  private val transportConnector: TransportConnector,
  private val connectionFuture: CompletableFuture<ClientSession>,
  private val attemptCounter: AtomicInteger,
  private val target: String
) {

  suspend fun run() {
    // toInt keeps only the low 32 bits of the literal; the same seed goes into every decryptString
    // call, where it is XORed with the id to select a slot and with the mask to form the keys.
    val seed = 93887080596173L.toInt()
    if (LoggerHolder.logger.isDebugEnabled) {
      LoggerHolder.logger.debug("$connectionName" + decryptString(904480861, -904474626, seed), null)
    }
    // The nested lifetime is handed to connect and to onCreatorFinished; under rd lifetime rules,
    // terminating parentLifetime also terminates it.
    val lifetimeDefinition = parentLifetime.createNested()
    // The exit without a connection logs its own closing message instead of the common one
    var noConnection = false
    try {
      if (LoggerHolder.logger.isDebugEnabled) {
        LoggerHolder.logger.debug("$connectionName" + decryptString(904480860, 904484486, seed) + "${endpoint.name}", null)
      }
      val connection = endpoint.connect(lifetimeDefinition)
      // The result is logged before the null check, so a missing connection is logged with a null
      // name.
      LoggerHolder.logger.info("$connectionName" + decryptString(904480863, 904479309, seed) + "${connection?.name}")

      if (connection == null) {
        if (LoggerHolder.logger.isDebugEnabled) {
          LoggerHolder.logger.debug("$connectionName" + decryptString(904480862, 904489422, seed), null)
        }
        TransportConnector.onCreatorFinished(attemptCounter, transportConnector, connectionFuture, target, retryCount, connectionName, endpoint, lifetimeDefinition)
        // Set after the failure report so that finally picks the no-connection message; return
        // still runs finally.
        noConnection = true
        return
      }
      // Order matters: the transport is released only after initialize, and verification runs only
      // on a released transport.
      connection.initialize(retryCount)
      TransportConnector.releaseTransportOf(transportConnector, connectionName, connection)

      if (!TransportConnector.verifyTransportOf(transportConnector, connectionName, connection)) {
        LoggerHolder.logger.info("$connectionName" + decryptString(904480856, 904493135, seed) + "${connection.name}" + decryptString(904480859, -904464231, seed))
        TransportConnector.onCreatorFinished(attemptCounter, transportConnector, connectionFuture, target, retryCount, connectionName, endpoint, lifetimeDefinition)
        return
      }

      LoggerHolder.logger.info("$connectionName" + decryptString(904480853, 904476887, seed) + "${connection.name}" + decryptString(904480852, 904475181, seed))
      // complete returns false when the future is already done, for example completed elsewhere or
      // cancelled; in that case this connection is not delivered.
      val completed = connectionFuture.complete(connection)
      if (LoggerHolder.logger.isDebugEnabled) {
        LoggerHolder.logger.debug("$connectionName" + decryptString(904480855, -904489814, seed) + "${connection.name}" + decryptString(904480854, 904493707, seed) + completed, null)
      }
      if (!completed) {
        LoggerHolder.logger.warn("$connectionName" + decryptString(904480849, 904472506, seed) + "${connection.name}" + decryptString(904480848, 904472585, seed))
        // The unused connection's transport is closed here so that a rejected connection does not
        // stay open.
        connection.transport.close()
        TransportConnector.onCreatorFinished(attemptCounter, transportConnector, connectionFuture, target, retryCount, connectionName, endpoint, lifetimeDefinition)
        return
      }
      LoggerHolder.logger.info("$connectionName" + decryptString(904480851, -904467567, seed) + "${connection.name}")
    }
    catch (ex : Throwable) {
      // Any Throwable from connect, initialize or the connector calls ends up here; it is logged
      // at debug level with its stack trace and the attempt is reported as finished.
      LoggerHolder.logger.debug("$connectionName" + decryptString(904480850, -904493371, seed) + "${endpoint.name}" + decryptString(904480845, -904492619, seed) + ex.message, ex)
      TransportConnector.onCreatorFinished(attemptCounter, transportConnector, connectionFuture, target, retryCount, connectionName, endpoint, lifetimeDefinition)
    }
    finally {
      // Runs on every exit, including the early returns and the catch path.
      if (LoggerHolder.logger.isDebugEnabled) {
        if (noConnection) {
          LoggerHolder.logger.debug("$connectionName" + decryptString(904480857, 904491080, seed), null)
        }
        else {
          LoggerHolder.logger.debug("$connectionName" + decryptString(904480858, 904474413, seed), null)
        }
      }
    }
  }

  companion object {
    /**
     * Seven values that are cycled by position % 7 while chunks are unscrambled in init.
     */
    private val CHUNK_MASKS = intArrayOf(63, 43, 124, 16, 45, 49, 19)

    /**
     * The table has 256 entries, so any low byte of a character, 0 through 255, is a valid index.
     */
    private val SHIFTS = intArrayOf(
      180, 211, 33, 56, 98, 192, 91, 85, 48, 21,
      150, 241, 103, 199, 164, 152, 216, 30, 39, 247,
      165, 208, 23, 176, 205, 153, 161, 206, 249, 6,
      179, 55, 146, 113, 104, 253, 166, 238, 43, 172,
      124, 106, 94, 195, 46, 147, 90, 188, 114, 51,
      80, 7, 70, 151, 185, 251, 99, 95, 79, 223,
      203, 88, 144, 121, 156, 107, 252, 9, 202, 17,
      82, 4, 229, 226, 135, 102, 127, 221, 111, 138,
      19, 10, 13, 186, 34, 130, 190, 26, 219, 58,
      25, 71, 22, 133, 141, 32, 11, 196, 181, 49,
      210, 236, 64, 154, 142, 200, 45, 18, 16, 3,
      140, 145, 198, 97, 14, 42, 246, 234, 168, 29,
      35, 37, 197, 54, 66, 129, 149, 169, 50, 137,
      75, 24, 235, 248, 148, 28, 123, 189, 40, 57,
      250, 60, 214, 1, 76, 162, 84, 63, 0, 120,
      160, 86, 31, 74, 72, 53, 78, 217, 194, 15,
      89, 67, 171, 47, 167, 100, 125, 157, 8, 227,
      73, 59, 5, 108, 109, 218, 83, 136, 213, 77,
      36, 240, 65, 239, 155, 182, 2, 93, 228, 62,
      204, 170, 115, 230, 242, 184, 52, 68, 117, 158,
      232, 201, 81, 233, 44, 132, 139, 105, 20, 254,
      87, 215, 27, 237, 143, 245, 159, 12, 119, 255,
      231, 41, 38, 118, 243, 222, 92, 224, 175, 134,
      128, 244, 163, 187, 101, 177, 96, 174, 193, 178,
      173, 183, 122, 225, 69, 116, 110, 209, 191, 126,
      131, 112, 220, 207, 61, 212
    )

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Up to two blocks are read in turn: the first uses chunk length 21 and key 82, the second
     * uses 25 and 48. After each chunk, the character that follows gives the length of the next
     * chunk. When a block runs out, the second block starts, and the loop stops once the second
     * block is done.
     */
    init {
      val strings = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var chunkLength = 21
      var key = 82
      var index = -1
      var secondBlock = false
      // Each block is a sequence of chunks; every chunk after the first is preceded by its length
      while (true) {
        index++
        if (data.isNotEmpty()) {
        val chars = data.substring(index, index + chunkLength).toCharArray()
        var position = 0
        do {
          // Each character is XORed with the block key combined with the cyclic mask, so the same
          // key produces different masks at positions 0 through 6.
          chars[position] = (chars[position].code xor (key xor CHUNK_MASKS[position % 7])).toChar()
          position++
        } while (position < chars.size)
        strings[count++] = String(chars).intern()
        }
        index += chunkLength
        if (index < data.length) {
          chunkLength = data[index].code
          continue
        }
        if (secondBlock) break
        data = ""
        chunkLength = 25
        key = 48
        index = -1
        secondBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(18)
    }

    private fun decryptString(id: Int, mask: Int, seed: Int): String {
      // Only the low 16 bits of id ^ seed ^ constant are kept; the result must fall within 0..17
      // or the array access throws.
      val slot = (id xor seed xor 0xffffca90.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        // An empty slot returns an empty string and caches nothing, so a later call tries the slot
        // again.
        val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
        val shift = SHIFTS[chars[0].code and 0xff]
        val combined = mask xor seed
        // The shift is subtracted and the result wrapped into 0..255: a low byte of 10 with shift
        // 180 gives -170 + 256 = 86.
        var evenKey = (combined and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((combined and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key is rotated right by 3 within a byte and XORed with the character just
            // produced, so each key depends on the earlier output. For key 86: 86 >>> 3 = 10, (86
            // << 5) & 0xff = 192, and 10 | 192 = 202 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The result is cached in interned form, so later calls for the same slot skip the key
        // computation.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
