/*
 * Model behind a connection configuration widget: it publishes ping readouts, the editable ping
 * delay and connection-timing properties, an enabled flag, the current wire's status text and a
 * transport speed text as reactive properties bound to `lifetime`. Subclasses supply the saved
 * widget state, the two ping sources and the connection registry. Kotlin runs the field
 * initializers and both init blocks in textual order, so the registry hooks come first, then the
 * saved state is loaded into the properties and mirrored back on change. Edits to the direct ping
 * delay flow through a one-sided delay property into the current session's sender, while UI ping
 * delay edits go to a coroutine-driven processor. Log and format strings are decoded on demand
 * from a companion pool and cached.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.mapIntoUiProperty
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import com.intellij.platform.split.connection.flow.ConnectingState
import com.intellij.platform.split.connection.lifecycle.ClientConnectionRegistry
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses must provide componentState, getUiPings, getDirectPings and wireStorage; construction
 * reads each of them, so they have to be usable while this constructor runs.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(protected val lifetime: Lifetime, private val project: Project) {
  /**
   * Seeded from the service once, then kept in step both ways: the internal topic listener sets it
   * and the advise in the second init block writes it back to the service.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  /**
   * Both readouts take millisecond values from the subclass and republish them through
   * delayPresentation as UI-side properties tied to lifetime.
   */
  val pingsDirectProperty: IPropertyView<String> = getDirectPings(project)
    .mapIntoUiProperty(lifetime) { ping -> delayPresentation(ping) }
  val pingUiProperty: IPropertyView<String> = getUiPings(project)
    .mapIntoUiProperty(lifetime) { ping -> delayPresentation(ping) }

  // One-sided direct ping delay: on change it is applied to the frame sender of the current client's wire
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  // section ping delay configuration
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime, decodeString(1510368674, 1510347894, 126922088915168L.toInt()), unit = DurationUnit.MILLISECONDS) {
    // If toKotlinDurationOrNull yields null, nothing is forwarded and the previously applied delay
    // stays in effect.
    it.toKotlinDurationOrNull()?.let { duration -> onDirectPingDelayChanged(duration) }
  }

  // UI ping delay: on change it is handed to uiThreadDelayProcessor
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime, decodeString(1510368673, -1510373546, 126922088915168L.toInt()), unit = DurationUnit.MILLISECONDS) {
    it.toKotlinDurationOrNull()?.let { duration -> onUiPingDelayChanged(duration) }
  }

  /**
   * Kept apart from the connection settings so resetConfiguration can join it with the overridable
   * connectionConfigProperties.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)

  /**
   * Stays empty until startWireStatsUpdater runs its first tick.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * Assigned exactly once in the first init block, on either branch.
   */
  val wireConnectionStateProperty: IPropertyView<String>

  init {
    val storage = wireStorage
    // Only the current client session's wire drives the status text; the other wires get just the
    // reconnect hook below.
    val wire = storage.find(ClientSessionsUtil.getCurrentSession(application).clientId)
    wireConnectionStateProperty = if (wire == null) {
      // Without a wire, the status is a fixed property holding the default connecting state's text
      // and never changes.
      logger.error(decodeString(1510368672, -1510370469, 126922088915168L.toInt()))
      Property(ConnectingState.DEFAULT.toString())
    }
    else {
      val allWires = storage.getAll()
      // Every registered wire gets the hook, not only the current one, so a wire that reconnects
      // while the widget is enabled picks up the latest one-sided delay.
      allWires.forEach {
        it.connection.handle.connected.advise(lifetime) { connected ->
          if (connected) {
            if (service<ConnectionConfigurationWidgetService>().isEnabled) {
              it.connection.handle.clientSession?.sender?.pingDelay = delayPingDirectOneSideProperty.value
            }
          }
        }
      }

      wire.connection.handle.status.mapIntoUiProperty(lifetime) { status ->
        status.toString()
      }
    }
  }

  abstract val componentState: ConnectionConfigurationWidgetState

  abstract fun getUiPings(project: Project): IPropertyView<Int>

  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  internal abstract val wireStorage: ClientConnectionRegistry

  /**
   * Though declared lazy, these three are forced during construction by the array initializer
   * below.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.settings.idleTimeoutKey) {
      it.toKotlinDurationOrNull()?.let { duration -> ConnectionSettings.settings.setIdleTimeout(duration) }
    }
  }

  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.settings.pingsIntervalKey) {
      it.toKotlinDurationOrNull()?.let { duration -> ConnectionSettings.settings.setPingsInterval(duration) }
    }
  }

  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.settings.transportLifetimeTerminationDelayKey) {
      it.toKotlinDurationOrNull()?.let { duration -> ConnectionSettings.settings.setTransportLifetimeTerminationDelay(duration) }
    }
  }

  /**
   * Reading the three lazy properties here creates them in this order.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> =
    arrayOf(connectionIdleTimeoutProperty, pingsIntervalProperty, transportLifetimeTerminationDelayProperty)

  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties

  /**
   * A getter, rebuilt on each access, so an override of connectionConfigProperties changes what
   * resetConfiguration covers.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties

  /**
   * Created after the two ping delay properties, but its processing loop starts only in the second
   * init block.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  /**
   * Called after applyValuesFromState in the init block, so saved values are loaded into the
   * properties before the properties start writing into componentState.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * The subscription lives for the given lifetime, which may differ from the model's own.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC,
                                     object : ConnectionConfigurationWidgetInternalListener {
                                       // Computed once per listener by xorChunk with its own
                                       // seven-entry table.
                                       private val logPrefix = xorChunk("", 97, intArrayOf(72, 125, 82, 98, 38, 29, 51))
                                       override fun onStateChanged(state: Boolean) {
                                         logger.trace { "$logPrefix$state" }
                                         enabledProperty.set(state)
                                       }
                                     })
  }

  /**
   * Each 500 ms tick launches a UI child and moves on without waiting for it; the loop ends once
   * the lifetime's coroutine is no longer active.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          transportSpeedStateProperty.set(WireStatsPresentationUtil.getWireStatsPresentableText(
            WireStatsRegistryService.getInstance().registeredWires))
        }
        delay(500)
      }
    }
  }

  /**
   * Runs after every field initializer above, so uiThreadDelayProcessor and the settings
   * properties already exist here.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    // Pushes each change, including those from the topic listener, back into the service.
    enabledProperty.adviseNotNull(lifetime) {
      service<ConnectionConfigurationWidgetService>().isEnabled = it
    }

    // The session is looked up again on every change; without one, the change is only logged.
    // While disabled, the value just stays in the property, and the connect hook in the first init
    // block applies it on a later reconnect.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val wire = wireStorage.findSession(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (wire == null) {
        logger.info(decodeString(-1307113638, 1307089190, 63538439078405L.toInt()))
      }
      else {
        if (service<ConnectionConfigurationWidgetService>().isEnabled) {
          wire.sender.pingDelay = delay
        }
      }
    }
  }

  /**
   * Covers the ping delays plus connectionConfigProperties; a property already at its default is
   * left untouched.
   */
  open fun resetConfiguration() {
    _allConfigProperties.forEach {
      if (!it.isDefault) it.reset()
    }
  }

  private fun onDirectPingDelayChanged(delay: Duration) {
    // The entered delay passes through toTransportDelay before it is stored; the advise in the
    // init block then pushes the result to the sender.
    delayPingDirectOneSideProperty.set(toTransportDelay(delay))
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Example: 250 is padded to width 4 as " 250" before its suffix is appended, while 1500 passes
   * 1.5 to the decoded format, is padded to width 5, and takes the other suffix, so both branches
   * keep a fixed column width.
   */
  private fun delayPresentation(valueMs: Int): String {
    return if (valueMs >= 1000) {
      decodeString(487994208, -487986742, 84087357732396L.toInt())
        .format(valueMs / 1000.0).padStart(5)
        .plus(decodeString(487994214, -488009220, 84087357732396L.toInt()))
    }
    else {
      valueMs.toString()
        .padStart(4)
        .plus(decodeString(487994209, 488000322, 84087357732396L.toInt()))
    }
  }

  /**
   * Copies saved state into the editable property, for example a value of 250 becomes the text
   * "250", along with its unit.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    // Text that is not a whole number, such as "abc" or "1.5", is stored as 0.
    subscribeOnChange(lifetime) { entry ->
      stateProperty.value = entry.value.toLongOrNull() ?: 0
      stateProperty.unit = entry.unit
    }
  }

  companion object {
    /**
     * Seven entries, matching the it % 7 lookup in xorChunk.
     */
    private val CHUNK_XOR_TABLE = intArrayOf(94, 58, 79, 18, 40, 14, 120)

    /**
     * 256 entries, indexed in decodeString by the low byte of an encoded string's first char.
     */
    private val STRING_KEY_TABLE = intArrayOf(
      3, 234, 177, 35, 174, 159, 20, 203, 117, 32, 68, 201, 202, 251, 109, 148,
      133, 83, 64, 106, 18, 125, 140, 162, 247, 48, 216, 139, 67, 29, 100, 185,
      104, 184, 0, 103, 250, 71, 181, 214, 72, 12, 27, 43, 78, 50, 186, 191,
      134, 220, 33, 42, 138, 153, 91, 22, 107, 137, 49, 128, 166, 56, 111, 93,
      40, 54, 196, 52, 195, 171, 143, 142, 53, 34, 39, 44, 190, 223, 238, 77,
      24, 188, 156, 187, 215, 118, 115, 124, 88, 114, 210, 193, 113, 17, 173, 231,
      108, 45, 102, 30, 163, 170, 244, 79, 221, 237, 175, 161, 122, 249, 194, 84,
      96, 219, 86, 1, 38, 218, 230, 198, 76, 213, 192, 51, 36, 82, 94, 66,
      62, 129, 105, 226, 205, 149, 146, 197, 8, 55, 116, 168, 69, 232, 6, 229,
      131, 239, 81, 228, 222, 5, 127, 183, 132, 98, 73, 14, 160, 25, 63, 7,
      165, 169, 112, 245, 110, 178, 200, 225, 4, 182, 13, 246, 209, 136, 65, 157,
      227, 89, 255, 236, 152, 75, 60, 154, 240, 164, 90, 204, 144, 130, 28, 99,
      189, 243, 155, 126, 58, 158, 97, 254, 123, 23, 87, 180, 61, 120, 207, 119,
      253, 74, 37, 248, 31, 70, 224, 46, 233, 179, 15, 151, 212, 19, 176, 121,
      141, 80, 211, 85, 57, 167, 206, 47, 241, 11, 10, 172, 41, 21, 208, 9,
      147, 199, 242, 135, 92, 101, 217, 2, 26, 145, 235, 252, 16, 150, 95, 59)

    // Pool of encoded strings, unpacked from two length-prefixed XOR-masked blobs
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(27).also { pool ->
      val next = unpackChunks("", 8, 58, pool, 0)
      // The second blob starts at the index the first call returned, so the pool fills without
      // gaps.
      unpackChunks("", 13, 34, pool, next)
    }

    /**
     * Cache parallel to encodedStrings, with the same 27 slots.
     */
    private val decodedStrings = arrayOfNulls<String>(27)

    private val logger = logger<Companion>()

    /**
     * Keeps declaration order, so the list runs from MILLISECONDS up to DAYS.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filterNot { it == DurationUnit.NANOSECONDS || it == DurationUnit.MICROSECONDS }

    /**
     * Each char is xored with key xor table[i % 7]; for example, position 8 uses table[1]. The
     * result is interned.
     */
    private fun xorChunk(chunk: String, key: Int, table: IntArray): String =
      String(CharArray(chunk.length) { (chunk[it].code xor (key xor table[it % 7])).toChar() }).intern()

    // Every chunk after the first is preceded by a char holding its length
    private fun unpackChunks(blob: String, firstLength: Int, key: Int, pool: Array<String?>, firstIndex: Int): Int {
      var index = firstIndex
      var start = 0
      var length = firstLength
      // An empty blob fills nothing and returns firstIndex unchanged.
      if (blob.isEmpty()) return index
      while (true) {
        pool[index++] = xorChunk(blob.substring(start, start + length), key, CHUNK_XOR_TABLE)
        start += length
        if (start >= blob.length) return index
        // Example with firstLength 3: chars 0..2 form the first chunk, the code of char 3 gives
        // the next length n, and chars 4..3+n form the next chunk. The returned index is one past
        // the last slot filled; the pool must have room for every chunk.
        length = blob[start].code
        start++
      }
    }

    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept, so the result must land in 0..26 or the array access
      // throws.
      val index = (id xor seed xor 0x4547) and 0xffff
      decodedStrings[index]?.let { return it }
      // A missing entry returns an empty string without caching it.
      val chars = encodedStrings[index]?.toCharArray() ?: return ""
      // The shift is chosen from the still-encoded first char, before any decoding.
      val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
      val mixed = key xor seed
      // The even key comes from the low byte of key xor seed and the odd key from the second byte,
      // each minus shift and wrapped into 0..255; for example, 10 - 30 = -20 becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Each key is rotated right by 3 within 8 bits and then xored with the char just
          // decoded; for example, 9 rotates to 33. Each parity keeps its own running key, so every
          // char depends on the earlier decoded chars of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is interned and cached, so later calls with the same index return it without
      // decoding again.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
