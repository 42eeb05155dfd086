/*
 * Keeps a concurrent map from client id to wire entry for live client connections. An entry is
 * removed when its transport lifetime ends or when it is disconnected. Optional background
 * coroutines poll every entry and disconnect those that stayed silent too long or whose update
 * data grew past a byte limit. register ties each map entry to its transport lifetime, find serves
 * lookups, and disconnect drops the entry at once and then ends the transport lifetime on the EDT.
 * updateTimestamp records the last-message time that both periodic checks read, and checkSize
 * clears it, which exempts an entry from both checks until the next updateTimestamp.
 */
package com.intellij.platform.split.connection.lifecycle

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import com.intellij.platform.split.connection.creation.ClientSession
import com.jetbrains.codeWithMe.model.d
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay
import org.jetbrains.annotations.TestOnly

/**
 * The constructor flags choose which polling loops init starts: traceEnabled starts timeout checks
 * and needs a non-null timeout, and autoStart starts size checks. A null defaultTimeout or
 * maxBytes falls back to ConnectionSettings values, which are read on every access.
 */
internal class ClientConnectionRegistry(
  private val lifetime: Lifetime,
  private val autoStart: Boolean = true,
  private val traceEnabled: Boolean = false,
  private val timeout: Duration? = null,
  private val defaultTimeout: Duration? = null,
  private val maxBytes: Long? = null,
) {
  /**
   * Written by register's bracket and by disconnect, and read by callers and by polling coroutines
   * on IO threads, hence ConcurrentHashMap. putIfAbsent in register keeps at most one entry per
   * client id.
   */
  private val entries = ConcurrentHashMap<ClientId, WireEntry>()

  /**
   * Throws IllegalStateException when no timeout was given. init touches it when traceEnabled is
   * set, so a missing timeout fails at construction instead of inside the polling loop.
   */
  private val actualTimeout: Duration
    get() = timeout ?: throw IllegalStateException(decrypt(-631888470 - 14311, -631888470 - 17468, 1871973826875L.toInt()).toString())

  /**
   * Polling interval for both periodic loops. The setting holds a Kotlin Duration, which is
   * converted to java.time for kotlinx.coroutines.time.delay.
   */
  private val actualDefaultTimeout: Duration get() = defaultTimeout ?: ConnectionSettings.pollInterval.value.toJavaDuration()

  /**
   * Byte limit that checkDataSize compares against updateDataSize. Only a size strictly greater
   * than this triggers a disconnect.
   */
  private val actualMaxBytes: Long get() = maxBytes ?: ConnectionSettings.maxRememberedBytes.value

  val size: Int get() = entries.size

  /**
   * Logs every lookup together with its outcome at info level.
   */
  fun contains(clientId: ClientId): Boolean {
    val key = 110559131277265L.toInt()
    val result = entries.containsKey(clientId)
    ConnectionLog.logger().info(decrypt(-1916898750 - -51428, -1916898750 - -59884, key) + clientId.value +
                                decrypt(-1916898750 - -51427, 1916898750 - 44701, key) + result)
    return result
  }

  /**
   * Used where a missing entry is a caller error: error() raises IllegalStateException with the
   * client id in the message.
   */
  fun getOrThrow(clientId: ClientId): WireEntry {
    val key = 2230394660910L.toInt()
    return find(clientId) ?: error(decrypt(1306636830 - 11586, 1306636830 + 13533, key) + clientId.value +
                                   decrypt(1306636830 - 11585, -1306636830 - 12763, key))
  }

  /**
   * Plain map read. It logs at info level, including the entry itself, so every lookup made by the
   * other methods leaves a log line.
   */
  fun find(clientId: ClientId): WireEntry? {
    val key = 137494947088648L.toInt()
    val result = entries[clientId]
    ConnectionLog.logger().info(decrypt(158987910 + 61298, -159118980 - -65081, key) + clientId.value +
                                decrypt(158987910 + 61299, -158987910 + -36742, key) + result)
    return result
  }

  /**
   * Keys are already unique, so toMap drops no pair. The result follows the map's iteration order,
   * which ConcurrentHashMap does not guarantee.
   */
  fun filterEntries(filter: (clientId: ClientId, WireEntry) -> Boolean): List<WireEntry> {
    return entries.entries
      .map { it.key to it.value }
      .filter { (k, v) -> filter(k, v) }.toMap()
      .entries.map { it.value }
  }

  /**
   * Returns null when no entry exists or when the entry's connection info has no session, and logs
   * which of the two cases applied.
   */
  fun findSession(clientId: ClientId): ClientSession? {
    val key = 72623264083847L.toInt()
    ConnectionLog.logger().info(decrypt(-337898460 + -37052, -337898460 - 24810, key) + clientId.value)
    val entry = find(clientId)
    if (entry == null) {
      ConnectionLog.logger().info(decrypt(-337898460 + -37049, 337898460 + 31884, key) + clientId.value +
                                  decrypt(-337898460 + -37050, -337898460 - 10134, key))
      return null
    }
    val session = entry.connection.info.session
    if (session == null) {
      ConnectionLog.logger().info(decrypt(-337898460 + -37047, -337898460 + -37777, key) + entry.connection.info.name)
      return null
    }
    ConnectionLog.logger().info(decrypt(-337898460 + -37048, 337898460 + 15278, key) + clientId.value)
    return session
  }

  /**
   * find and register are separate steps, so creator runs only when the lookup found nothing.
   * register still rejects a duplicate id by throwing.
   */
  fun getOrCreate(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    return find(clientId) ?: creator().also { register(clientId, it) }
  }

  /**
   * Copies the values, so later changes to the map do not affect the returned list.
   */
  fun getAll(): List<WireEntry> = entries.values.toList()

  /**
   * The entry enters the map only through the transport lifetime's bracket, so it stays there no
   * longer than that lifetime lives.
   */
  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val key = 40170479442877L.toInt()
    val hostName = wireEntry.connection.info.hostName
    ConnectionLog.logger().info(decrypt(-349694760 - -25218, -349694760 - -4017, key) + hostName +
                                decrypt(-349694760 - -25217, 349694760 - 20223, key) + clientId.value +
                                decrypt(-349694760 - -25216, 349694760 - 23975, key))
    wireEntry.connection.transport.lifetime.apply {
      // bracketIfAlive runs the opening block only while the transport lifetime is alive and runs
      // the closing block when that lifetime terminates. An already terminated lifetime adds
      // nothing.
      bracketIfAlive({
                       val openingKey = 24744184813432L.toInt()
                       // putIfAbsent checks and inserts in one atomic step. If an entry already
                       // exists for the id, register throws with that entry's host in the message,
                       // and the new entry is not stored.
                       val existing = entries.putIfAbsent(clientId, wireEntry)
                       if (existing != null) {
                         throw IllegalStateException(decrypt(878169000 + 61475, 878300070 - 55960, openingKey) + clientId.value +
                                                     decrypt(878169000 + 61472, -878300070 - -57528, openingKey) +
                                                     existing.connection.info.hostName +
                                                     decrypt(878169000 + 61473, -878300070 - -59849, openingKey))
                       }
                     },
                     {
                       val closingKey = 33001566657257L.toInt()
                       // Runs on transport termination, including termination started by
                       // disconnect. In that case disconnect has already removed the entry, so
                       // this remove changes nothing.
                       entries.remove(clientId)
                       ConnectionLog.logger().info(decrypt(-962053800 - -15555, -962053800 - 9500, closingKey) + clientId.value +
                                                   decrypt(-962053800 - -15599, 962053800 - 16503, closingKey))
                     })
    }
    ConnectionLog.logger().info(decrypt(-349694760 - -25223, 349694760 - 6783, key) + hostName +
                                decrypt(-349694760 - -25222, 349694760 - 12429, key) + clientId.value +
                                decrypt(-349694760 - -25221, -349694760 - -5452, key))
  }

  /**
   * Throws IllegalStateException through getOrThrow for an unknown id, whereas unregister ignores
   * unknown ids.
   */
  fun unregisterAndStop(id: ClientId) {
    val key = 34103440526301L.toInt()
    ConnectionLog.logger().info(decrypt(1400220810 - 17742, 1400220810 - 34982, key) + id.value)
    return disconnect(getOrThrow(id))
  }

  /**
   * Removes the entry from the map synchronously, so lookups miss it at once. It then terminates
   * the transport lifetime asynchronously on the EDT under ModalityState.any, so the termination
   * is not held back by a modal dialog. The coroutine belongs to the registry lifetime.
   */
  private fun disconnect(wireEntry: WireEntry) {
    val key = 104052411420592L.toInt()
    val wire = wireEntry.connection
    entries.remove(wire.info.clientId)
    ConnectionLog.logger().info(decrypt(-1761318660 - -64114, 1761318660 - 54962, key) + wire.info.hostName +
                                decrypt(-1761318660 - -64115, -1761318660 - -43842, key) +
                                wireEntry.connection.info.clientId.value)
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      wire.transport.lifetime.terminate(true)
    }
  }

  /**
   * Disconnects only when find returns an entry; an unknown id is logged and otherwise ignored.
   */
  fun unregister(clientId: ClientId) {
    val key = 55547833673653L.toInt()
    ConnectionLog.logger().info(decrypt(1021690650 - 63410, 1021690650 - 64118, key) + clientId.value)
    val entry = find(clientId)
    ConnectionLog.logger().info(decrypt(1021690650 - 63443, 1021559580 + 58948, key) + clientId.value +
                                decrypt(1021690650 - 63403, -1021690650 - -51905, key) + (entry != null))
    entry?.let { disconnect(it) }
  }

  /**
   * Only refreshes the last-message timestamp of an existing entry; it removes or terminates
   * nothing. An unknown id is just logged.
   */
  fun tryDisconnect(clientId: ClientId) {
    val key = 83418264370030L.toInt()
    ConnectionLog.logger().info(decrypt(1409526780 + 11193, -1409526780 - -2610, key) + clientId.value +
                                decrypt(1409526780 + 11194, 1409526780 + 636, key))
    val entry = find(clientId)
    if (entry == null) {
      ConnectionLog.logger().info(decrypt(1409526780 + 11168, 1409526780 + 2495, key) + clientId.value +
                                  decrypt(1409526780 + 11195, 1409526780 + 3063, key))
      return
    }
    updateTimestamp(entry)
  }

  /**
   * The current time comes from a static reflective invocation whose result is cast to Long and
   * read as epoch milliseconds. It is logged both as a system-zone date-time and as a raw number.
   * It is then stored as the reference point for isClientTimedOut and as the marker that enables
   * checkDataSize.
   */
  fun updateTimestamp(wireEntry: WireEntry) {
    val key = 11015420705142L.toInt()
    val arguments = d.d()
    val method = d.d(-505035278409029199L, 11015420705142L)
    val timestamp = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception the invoked method itself raised, not the reflection wrapper.
      throw e.targetException
    }
    val hostName = wireEntry.connection.info.hostName
    val formattedTimestamp = timestampFormat.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(timestamp))
    ConnectionLog.logger().info(decrypt(-1170455100 - -36829, 1170455100 - 34263, key) + hostName +
                                decrypt(-1170455100 - -36830, -1170455100 - -38726, key) + formattedTimestamp +
                                decrypt(-1170455100 - -36831, -1170455100 - -28710, key) + timestamp)
    wireEntry.lastMessageTimestamp = timestamp
  }

  /**
   * Disconnects the entry when isClientTimedOut returns true. The formatted actualTimeout is only
   * reached on that branch, which requires a non-null timeout, so it does not throw there.
   */
  private fun checkTimeout(wireEntry: WireEntry) {
    val key = 24004414550130L.toInt()
    val hostName = wireEntry.connection.info.hostName
    // The isDebugEnabled guards skip the string decoding and concatenation when debug logging is
    // off.
    if (ConnectionLog.logger().isDebugEnabled) {
      ConnectionLog.logger().debug(decrypt(-157677210 - -4922, -157677210 - -6156, key) + hostName +
                                   decrypt(-157677210 - -4923, 157677210 - 20322, key), null)
    }
    if (isClientTimedOut(wireEntry)) {
      ConnectionLog.logger().info(decrypt(-157677210 - -4924, -157677210 - -9448, key) + hostName +
                                  decrypt(-157677210 - -4950, 157677210 - 27249, key) +
                                  Formats.formatDuration(actualTimeout) +
                                  decrypt(-157677210 - -4951, -157677210 - 1238, key))
      disconnect(wireEntry)
    }
    else {
      if (ConnectionLog.logger().isDebugEnabled) {
        ConnectionLog.logger().debug(decrypt(-157677210 - -4924, -157677210 - -9448, key) + hostName +
                                     decrypt(-157677210 - -4925, 157677210 - 7083, key), null)
      }
    }
  }

  /**
   * Disconnects the client once its accumulated update data exceeds the maximum remembered size.
   */
  private fun checkDataSize(wireEntry: WireEntry) {
    val key = 102312964460789L.toInt()
    val hostName = wireEntry.connection.info.hostName
    if (ConnectionLog.logger().isDebugEnabled) {
      ConnectionLog.logger().debug(decrypt(-1746507750 - -54283, -1746507750 - -42671, key) + hostName +
                                   decrypt(-1746507750 - -54303, -1746507750 - -41598, key), null)
    }
    // A null timestamp, as left by checkSize, skips the size comparison entirely.
    val lastMessageTimestamp = wireEntry.lastMessageTimestamp
    if (lastMessageTimestamp != null) {
      val dataSize = wireEntry.connection.info.updateDataSize
      // Example: with a limit of 104857600 bytes, a size of 104857601 disconnects, while exactly
      // 104857600 stays connected.
      if (dataSize > actualMaxBytes) {
        ConnectionLog.logger().info(decrypt(-1746507750 - -54283, -1746507750 - -42671, key) + hostName +
                                    decrypt(-1746507750 - -54307, -1746507750 - -41799, key) + formatBytes(dataSize) +
                                    decrypt(-1746507750 - -54306, 1746507750 - 44323, key) + formatBytes(actualMaxBytes))
        disconnect(wireEntry)
      }
      else {
        if (ConnectionLog.logger().isDebugEnabled) {
          ConnectionLog.logger().debug(decrypt(-1746507750 - -54283, -1746507750 - -42671, key) + hostName +
                                       decrypt(-1746507750 - -54309, -1746376680 + -61853, key) + formatBytes(dataSize) +
                                       decrypt(-1746507750 - -54308, 1746507750 - 62695, key) + formatBytes(actualMaxBytes), null)
        }
      }
    }
    else {
      if (ConnectionLog.logger().isDebugEnabled)
        ConnectionLog.logger().debug(decrypt(-1746507750 - -54283, -1746507750 - -42671, key) + hostName +
                                     decrypt(-1746507750 - -54302, 1746376680 + 64507, key), null)
    }
  }

  /**
   * Iterates the live ConcurrentHashMap view. disconnect removing entries during the loop does not
   * throw, and entries added meanwhile may or may not be visited.
   */
  fun checkTimeouts() {
    val key = 7724678401138L.toInt()
    if (ConnectionLog.logger().isDebugEnabled) {
      ConnectionLog.logger().debug(decrypt(-1967753910 - 5270, -1967753910 - 18764, key) + entries.size, null)
    }
    entries.values.forEach { checkTimeout(it) }
  }

  /**
   * Same pattern as checkTimeouts, applied to data size; only the size polling loop calls it.
   */
  private fun checkSizes() {
    val key = 140131831966601L.toInt()
    if (ConnectionLog.logger().isDebugEnabled) {
      ConnectionLog.logger().debug(decrypt(-66059280 - -50013, 66059280 - 64369, key) + entries.size, null)
    }
    entries.values.forEach { checkDataSize(it) }
  }

  /**
   * Does nothing for an unknown id.
   */
  fun checkSize(clientId: ClientId) {
    find(clientId)?.let { checkSize(it) }
  }

  /**
   * After this call, isClientTimedOut returns false for the entry and checkDataSize skips it,
   * until updateTimestamp stores a new time.
   */
  fun checkSize(wireEntry: WireEntry) {
    val key = 11318044210312L.toInt()
    ConnectionLog.logger().info(decrypt(805425150 - 47014, 805425150 - 42314, key) + wireEntry.connection.info.hostName +
                                decrypt(805425150 - 47025, 805425150 - 40554, key))
    // Set the value to `null`; [updateTimestamp] fills it in again.
    wireEntry.lastMessageTimestamp = null
  }

  /**
   * Throws IllegalStateException through getOrThrow for an unknown id.
   */
  @TestOnly
  fun isClientTimedOutForTest(clientId: ClientId): Boolean = isClientTimedOut(clientId)

  private fun isClientTimedOut(id: ClientId): Boolean = isClientTimedOut(getOrThrow(id))

  /**
   * Returns false when no timeout is configured or the entry has no timestamp. Otherwise it
   * compares the current time against the timestamp plus the timeout.
   */
  private fun isClientTimedOut(wireEntry: WireEntry): Boolean {
    val key = 28693453559481L.toInt()
    val hostName = wireEntry.connection.info.hostName
    if (ConnectionLog.logger().isDebugEnabled) {
      ConnectionLog.logger().debug(decrypt(-1222883100 + -52859, -1223014170 - -65439, key) + hostName +
                                   decrypt(-1222883100 + -52841, -1223014170 - -58945, key), null)
    }
    if (timeout == null) {
      if (ConnectionLog.logger().isDebugEnabled) {
        ConnectionLog.logger().debug(decrypt(-1222883100 + -52859, -1223014170 - -65439, key) + hostName +
                                     decrypt(-1222883100 + -52842, 1222883100 + 60771, key), null)
      }
      return false
    }
    val lastMessageTimestamp = wireEntry.lastMessageTimestamp
    if (lastMessageTimestamp == null) {
      ConnectionLog.logger().info(decrypt(-1222883100 + -52859, -1223014170 - -65439, key) + hostName +
                                  decrypt(-1222883100 + -52843, -1222883100 + -54482, key))
      return false
    }
    // Example: a timestamp of 1000000 ms and a timeout of 300000 ms give a deadline of 1300000.
    val deadline = lastMessageTimestamp + actualTimeout.toMillis()
    val arguments = d.d()
    // The current time is obtained by a static reflective call, with its exception unwrapped as in
    // updateTimestamp, and is compared in the same milliseconds as the stored timestamp.
    val method = d.d(6283314275348121214L, 28693453559481L)
    val now = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // A current time equal to the deadline already counts as timed out.
    if (now < deadline) {
      // Integer division: with the deadline 1300000 and now 1150000, 150 seconds are left, which
      // gives 2 minutes.
      val secondsLeft = (deadline - now) / 1000
      val minutesLeft = secondsLeft / 60
      if (ConnectionLog.logger().isDebugEnabled) {
        ConnectionLog.logger().debug(decrypt(-1222883100 + -52859, -1223014170 - -65439, key) + hostName +
                                     decrypt(-1222883100 + -52844, -1223014170 - -64126, key) + secondsLeft +
                                     decrypt(-1222883100 + -52957, -1223014170 - -58711, key) + minutesLeft +
                                     decrypt(-1222883100 + -52958, 1222883100 + 64543, key), null)
      }
      return false
    }
    ConnectionLog.logger().info(decrypt(-1222883100 + -52859, -1223014170 - -65439, key) + hostName +
                                decrypt(-1222883100 + -52959, 1223014170 - 60598, key) + wireEntry)
    return true
  }

  /**
   * The default delay is evaluated once when this is called, so the whole loop keeps that interval
   * even if the setting changes later.
   */
  private suspend fun checkTimeoutsPeriodically(lifetime: Lifetime, delay: Duration = actualDefaultTimeout) {
    val key = 129370409558917L.toInt()
    pollWithDelay(lifetime, delay, decrypt(1699584690 + 46214, -1699584690 + -34276, key)) { checkTimeouts() }
  }

  /**
   * Runs checkSizes on the same schedule mechanism as the timeout loop.
   */
  private suspend fun checkSizesPeriodically(lifetime: Lifetime, delay: Duration = actualDefaultTimeout) {
    val key = 11093205691563L.toInt()
    pollWithDelay(lifetime, delay, decrypt(-694802070 + -43353, 694802070 + 37426, key)) { checkSizes() }
  }

  // Runs the action repeatedly while the lifetime and the coroutine are alive; failures are logged and polling goes on.
  private suspend fun pollWithDelay(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    val key = 80384384897301L.toInt()
    ConnectionLog.logger().info(decrypt(-222950070 + -53148, -222950070 + -47210, key) + moniker +
                                decrypt(-222950070 + -53149, 222950070 + 41816, key) + delay)
    // The action runs once before the first delay. The loop ends when the lifetime terminates or
    // the coroutine is cancelled, which is checked before each run.
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
      }
      catch (e: CancellationException) {
        // On the JVM, coroutine cancellation throws java.util.concurrent.CancellationException, so
        // rethrowing it lets cancellation end the loop instead of being logged as an error.
        throw e
      }
      catch (e: Throwable) {
        ConnectionLog.logger().error(decrypt(-222950070 + -53150, 222950070 + 40105, key) + moniker +
                                     decrypt(-222950070 + -53159, 222950070 + 60074, key) + e.message, e)
      }
      // This delay suspends and is cancellable, so cancellation during the wait also ends the
      // loop.
      delay(delay)
    }
  }

  /**
   * Logs the configuration and a termination message, then starts the enabled loops on
   * Dispatchers.IO inside the registry lifetime, so ending that lifetime stops them.
   */
  init {
    val key = 122001332645143L.toInt()
    if (ConnectionLog.logger().isDebugEnabled) {
      ConnectionLog.logger().debug(decrypt(-1508353560 - 22528, 1508353560 + 22951, key) + autoStart +
                                   decrypt(-1508353560 - 22525, 1508353560 - 3372, key) + traceEnabled +
                                   decrypt(-1508353560 - 22526, -1508353560 - 10825, key) +
                                   timeout?.let { Formats.formatDuration(it) } +
                                   decrypt(-1508353560 - 22523, 1508353560 - 7071, key) +
                                   defaultTimeout?.let { Formats.formatDuration(it) } +
                                   decrypt(-1508353560 - 22524, -1508353560 - 16374, key) + maxBytes, null)
    }
    lifetime.onTermination {
      ConnectionLog.logger().info(decrypt(1391570190 + 22434, -1391570190 + -39040, 1358601267202L.toInt()))
    }

    if (traceEnabled) {
      // fails early when no timeout is configured
      actualTimeout
      lifetime.launch(Dispatchers.IO) {
        checkTimeoutsPeriodically(lifetime)
      }
    }

    if (autoStart) {
      lifetime.launch(Dispatchers.IO) {
        checkSizesPeriodically(lifetime)
      }
    }
  }

  /**
   * Integer division rounds down: 5242880 bytes give 5 and 1048575 give 0.
   */
  private fun toMegabytes(bytes: Long): Long = bytes / 1024L / 1024L

  /**
   * Renders the raw byte count and then the megabyte count, with decoded separator text between
   * them.
   */
  private fun formatBytes(bytesSize: Long): String {
    val key = 91311849645195L.toInt()
    val megabytes = toMegabytes(bytesSize)
    return "$bytesSize${decrypt(844877220 + 47771, 844877220 + 56271, key)}$megabytes${decrypt(844877220 + 47770, 844877220 + 46766, key)}"
  }

  /**
   * Shared by all instances. The string table is built once, when the companion is initialized.
   */
  companion object {
    // Strings are kept encrypted and decoded on first use.
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Cache indexed by the same slot as encryptedStrings. The plain array is unsynchronized, so
     * two threads may decode one slot at the same time, and each stores an equal interned string.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(82)

    /**
     * Its initializer calls decrypt, which reads both arrays. They are declared above it, so they
     * are initialized first.
     */
    val timestampFormat: DateTimeFormatter =
      DateTimeFormatter.ofPattern(decrypt(-1813746660 - -6864, -1813746660 - -28695, 139348400187971L.toInt()))

    /**
     * Fills 82 slots from two packed sources. The second call starts writing at the count returned
     * by the first.
     */
    private fun loadEncryptedStrings(): Array<String?> {
      val table = arrayOfNulls<String>(82)
      val count = unpackStrings("", 8, 57, table, 0)
      unpackStrings("", 26, 41, table, count)
      return table
    }

    // Each chunk after the first is preceded by a char holding its length.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      if (data.isEmpty()) return start
      var count = start
      var length = firstLength
      var position = 0
      // Example: with firstLength 8, chars 0 to 7 form the first chunk and the char at 8 gives the
      // next length L, so the next chunk spans 9 up to 9+L. The loop returns once position reaches
      // the end of the data.
      while (true) {
        // target must have room; writing past index 81 throws.
        target[count++] = unmask(data.substring(position, position + length), key)
        position += length
        if (position >= data.length) return count
        length = data[position].code
        position++
      }
    }

    /**
     * XORs each char with the key combined with a mask that repeats every seven positions. The
     * do-while handles index 0 before testing the size, so the chunk must be non-empty.
     */
    private fun unmask(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        val mask = when (index % 7) {
          0 -> 118
          1 -> 86
          2 -> 73
          3 -> 118
          4 -> 7
          5 -> 78
          else -> 63
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      }
      while (index < chars.size)
      // Interning lets equal decoded strings share one instance.
      return String(chars).intern()
    }

    /**
     * Decodes the stored text at a slot computed from index and key, caches it, and returns the
     * cached copy on later calls. Decoding XORs even and odd positions with two separate running
     * byte keys.
     */
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      // The slot must fall in 0 to 81, the table size, or the array access throws.
      val slot = (index xor key xor 0x2cfe) and 0xffff
      decryptedStrings[slot]?.let { return it }
      // An empty table slot yields an empty string, which is not cached.
      val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
      // The low byte of the first stored char, passed through substitution, gives an offset
      // subtracted from both starting keys.
      val offset = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      // The even key starts from the low byte of seed xor key and the odd key from the second
      // byte, each minus the offset and wrapped into 0 to 255.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each char the key is rotated right by three within eight bits and mixed with the
          // decoded char, so every position depends on the text before it.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Later calls for this slot return the cached string without decoding again.
      decryptedStrings[slot] = result
      return result
    }

    /**
     * Fixed table from a byte value to another byte value, used to derive decrypt's starting
     * offset. Any value not listed, including 255, falls to the else branch.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 244; 1 -> 166; 2 -> 7; 3 -> 177; 4 -> 182; 5 -> 214; 6 -> 13; 7 -> 157
      8 -> 111; 9 -> 78; 10 -> 49; 11 -> 114; 12 -> 228; 13 -> 27; 14 -> 74; 15 -> 155
      16 -> 137; 17 -> 139; 18 -> 39; 19 -> 140; 20 -> 236; 21 -> 208; 22 -> 149; 23 -> 26
      24 -> 71; 25 -> 28; 26 -> 88; 27 -> 61; 28 -> 36; 29 -> 222; 30 -> 106; 31 -> 198
      32 -> 1; 33 -> 125; 34 -> 250; 35 -> 2; 36 -> 210; 37 -> 76; 38 -> 89; 39 -> 130
      40 -> 187; 41 -> 158; 42 -> 50; 43 -> 181; 44 -> 59; 45 -> 184; 46 -> 231; 47 -> 252
      48 -> 151; 49 -> 67; 50 -> 138; 51 -> 64; 52 -> 147; 53 -> 188; 54 -> 207; 55 -> 108
      56 -> 53; 57 -> 193; 58 -> 17; 59 -> 224; 60 -> 121; 61 -> 220; 62 -> 162; 63 -> 243
      64 -> 85; 65 -> 247; 66 -> 32; 67 -> 131; 68 -> 232; 69 -> 69; 70 -> 83; 71 -> 255
      72 -> 90; 73 -> 37; 74 -> 40; 75 -> 167; 76 -> 194; 77 -> 159; 78 -> 150; 79 -> 86
      80 -> 240; 81 -> 66; 82 -> 215; 83 -> 77; 84 -> 92; 85 -> 116; 86 -> 25; 87 -> 246
      88 -> 45; 89 -> 30; 90 -> 38; 91 -> 152; 92 -> 204; 93 -> 62; 94 -> 42; 95 -> 254
      96 -> 22; 97 -> 41; 98 -> 185; 99 -> 202; 100 -> 23; 101 -> 57; 102 -> 9; 103 -> 134
      104 -> 213; 105 -> 96; 106 -> 144; 107 -> 216; 108 -> 196; 109 -> 148; 110 -> 242; 111 -> 189
      112 -> 190; 113 -> 146; 114 -> 16; 115 -> 175; 116 -> 99; 117 -> 239; 118 -> 154; 119 -> 209
      120 -> 58; 121 -> 136; 122 -> 8; 123 -> 43; 124 -> 24; 125 -> 29; 126 -> 35; 127 -> 143
      128 -> 91; 129 -> 63; 130 -> 174; 131 -> 56; 132 -> 205; 133 -> 223; 134 -> 119; 135 -> 169
      136 -> 60; 137 -> 124; 138 -> 14; 139 -> 142; 140 -> 165; 141 -> 33; 142 -> 172; 143 -> 97
      144 -> 112; 145 -> 68; 146 -> 93; 147 -> 176; 148 -> 199; 149 -> 84; 150 -> 249; 151 -> 253
      152 -> 248; 153 -> 168; 154 -> 15; 155 -> 230; 156 -> 109; 157 -> 238; 158 -> 170; 159 -> 135
      160 -> 145; 161 -> 95; 162 -> 115; 163 -> 221; 164 -> 110; 165 -> 126; 166 -> 237; 167 -> 186
      168 -> 6; 169 -> 127; 170 -> 79; 171 -> 173; 172 -> 171; 173 -> 21; 174 -> 103; 175 -> 160
      176 -> 200; 177 -> 132; 178 -> 102; 179 -> 54; 180 -> 100; 181 -> 0; 182 -> 163; 183 -> 235
      184 -> 12; 185 -> 128; 186 -> 201; 187 -> 161; 188 -> 65; 189 -> 195; 190 -> 211; 191 -> 197
      192 -> 117; 193 -> 178; 194 -> 72; 195 -> 113; 196 -> 129; 197 -> 217; 198 -> 75; 199 -> 18
      200 -> 105; 201 -> 180; 202 -> 212; 203 -> 20; 204 -> 153; 205 -> 225; 206 -> 206; 207 -> 229
      208 -> 4; 209 -> 87; 210 -> 19; 211 -> 47; 212 -> 241; 213 -> 98; 214 -> 107; 215 -> 48
      216 -> 164; 217 -> 123; 218 -> 5; 219 -> 234; 220 -> 251; 221 -> 122; 222 -> 203; 223 -> 52
      224 -> 179; 225 -> 31; 226 -> 133; 227 -> 118; 228 -> 3; 229 -> 183; 230 -> 51; 231 -> 245
      232 -> 101; 233 -> 80; 234 -> 218; 235 -> 233; 236 -> 11; 237 -> 81; 238 -> 34; 239 -> 226
      240 -> 104; 241 -> 192; 242 -> 46; 243 -> 94; 244 -> 10; 245 -> 44; 246 -> 55; 247 -> 156
      248 -> 73; 249 -> 219; 250 -> 191; 251 -> 120; 252 -> 70; 253 -> 227; 254 -> 141
      else -> 82
    }
  }
}
