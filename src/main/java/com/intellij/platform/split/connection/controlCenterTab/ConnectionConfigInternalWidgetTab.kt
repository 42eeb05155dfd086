/*
 * Builds a scrollable control-center tab for inspecting and tuning a connection: an enable
 * checkbox with a reset link, live ping readings with editable ping delays, transport and wire
 * state rows with drop buttons, and a list of numeric connection settings. getControl has to run
 * first, because it creates the model through the abstract getModel factory and holds it in _model
 * while the given lifetime lives, and every panel builder reads the model through getModel().
 * Subclasses supply the model and the two drop actions, and may append rows through
 * addAdditionalPanels. The enabled flag switches between a disabled notice and the connection
 * panels, and each collapsible panel writes its expand state back into the model's component
 * state. Text resources and error messages use keys that the companion's decryptString looks up by
 * index in a 44-slot table and caches.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigIntProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  override fun isAvailable(project: Project): Boolean {
    // The tab's availability is the application service's own availability. If no service is
    // registered, the exception message names the service class, its class loader and the current
    // client id, which helps tell which loader and client failed the lookup.
    val service = ApplicationManager.getApplication().getService(ConnectionConfigurationWidgetService::class.java)
                  ?: throw RuntimeException(
                    decryptString(-1476483167, -1476460957, 38447070768317L.toInt()) +
                    ConnectionConfigurationWidgetService::class.java.name +
                    decryptString(-1476483166, 1476492743, 38447070768317L.toInt()) +
                    ConnectionConfigurationWidgetService::class.java.classLoader +
                    decryptString(-1476483165, 1476461524, 38447070768317L.toInt()) +
                    ClientId.currentOrNull + ')')
    return service.isAvailable()
  }


  /**
   * Holds the model only between the opening and closing blocks of the lifetime passed to
   * getControl. Outside that span it is null and getModel() throws.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  // Names of component state properties that only hold the panels' expand state.
  private val propertiesExpandState = arrayOf(
    decryptString(-106637613, 106637737, 68607700934090L.toInt()),
    decryptString(-106637614, 106631125, 68607700934090L.toInt()),
    decryptString(-106637615, 106654823, 68607700934090L.toInt()),
    decryptString(-106637616, -106636028, 68607700934090L.toInt()),
  )

  /**
   * Factory for the model. getControl calls it once per opened tab, and the model's work is then
   * tied to that lifetime.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  abstract fun dropTransport(project: Project)

  abstract fun dropWire(project: Project)

  /**
   * Accessor used by every panel builder. It fails with an error instead of returning null, so
   * building UI before getControl or after its lifetime ends throws at once.
   */
  protected fun getModel(): ConnectionConfigInternalWidgetModel {
    return _model ?: error(decryptString(-90214817, 90211969, 61688525038926L.toInt()))
  }

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // The opening block runs only while the lifetime is alive, and the closing block clears _model
    // when it terminates. If the lifetime is already terminated, _model stays unset and the
    // getModel() calls below throw.
    lifetime.bracketIfAlive(
      {
        // The model has to be stored before the panels are built, because each builder reads it
        // through getModel(). Its proxy-state subscription and wire-stats updater share this
        // lifetime.
        _model = getModel(lifetime, project).apply {
          subscribeOnProxyState(lifetime)
          startWireStatsUpdater(lifetime)
        }
      },
      {
        _model = null
      }
    )
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      // The three sections are built as separate grids first, so the enabled listener can toggle
      // their visibility before they are placed as rows.
      val enableTogglePanel = verticalGrid {
        enableTogglePanel(this, lifetime = lifetime)
      }
      val disabledTextPanel = verticalGrid {
        disabledTextPanel(disabledTextPanel = this)
      }
      val connectionPanel = verticalGrid {
        pingPanel(pingPanel = this, lifetime = lifetime)
        connectionStatePanel(connectionStatePanel = this, lifetime = lifetime, project)
        connectionConfigPanel(connectionConfigPanel = this, lifetime = lifetime)
        addAdditionalPanels(grid = this, lifetime, project)
      }

      // A null or false value shows only the disabled notice, and true shows only the connection
      // panels. Advising runs at once with the current value, so the initial visibility is set
      // here too.
      getModel().enabledProperty.advise(lifetime) {
        disabledTextPanel.setVisibility(it == null || it == false)
        connectionPanel.setVisibility(it == true)
      }

      verticalGrid {
        row {
          enableTogglePanel
        }
        row {
          disabledTextPanel
        }
        row {
          connectionPanel
        }
      }.withMargin(15, 20, 20, 20)
    }
  }

  /**
   * Hook for subclasses; it does nothing by default. It is called last inside the connection grid,
   * so extra rows appear below the settings and are hidden together with them while the tab is
   * disabled.
   */
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) { }

  /**
   * One row holds the enable checkbox, two-way bound to enabledProperty, and the reset link next
   * to it.
   */
  private fun enableTogglePanel(enableTogglePanel: VerticalGridBuilder, lifetime: Lifetime) {
    enableTogglePanel.row {
      verticalGrid(decryptString(-1565445492, 1565428333, 63873188198796L.toInt())) {
        newRowChild(sizeX = BeSizingType.Fit, sizeY = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
          checkbox(PlatformSplitBundle.message(decryptString(-2089183692, -2089165704, 87228696616247L.toInt())),
                   getModel().enabledProperty, lifetime)
        }
        existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
          createResetButton(lifetime = lifetime)
        }
      }
    }
  }

  /**
   * True only when the service reports it is enabled and at least one stored property, other than
   * the expand-state ones, differs from its default. The result drives the reset link's
   * visibility. It throws with the same diagnostic message as isAvailable when the service is
   * missing.
   */
  private fun requireReset() =
    ApplicationManager.getApplication().getService(ConnectionConfigurationWidgetService::class.java)
      ?.let {
        it.isEnabled && !isEqualToDefault(getModel().componentState) { property ->
          propertiesExpandState.none { name -> name == property.name }
        }
      }
    ?: throw RuntimeException(decryptString(-1075294999, -1075298549, 104044507432957L.toInt()) +
                              ConnectionConfigurationWidgetService::class.java.name +
                              decryptString(-1075294998, 1075308877, 104044507432957L.toInt()) +
                              ConnectionConfigurationWidgetService::class.java.classLoader +
                              decryptString(-1075294997, -1075312993, 104044507432957L.toInt()) +
                              ClientId.currentOrNull + ')')

  /**
   * Applies the filter to every stored property of the state and reports whether all the kept ones
   * still hold their defaults. If the filter keeps nothing, the state counts as default, and
   * requireReset then hides the link.
   */
  private fun isEqualToDefault(state: BaseState, filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
    val allModified = state.__getProperties().filter {
      @Suppress("UNCHECKED_CAST")
      filter(it as StoredProperty<Any>)
    }
    return if (allModified.isEmpty()) true else allModified.all { it.isEqualToDefault() }
  }

  private fun disabledTextPanel(disabledTextPanel: VerticalGridBuilder) {
    disabledTextPanel.row {
      label(PlatformSplitBundle.message(decryptString(-1044668983, 1044674073, 17840249493197L.toInt())))
        .withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * Clicking the link resets the model's configuration. Visibility is recomputed from several
   * sources, and the most recent event decides it.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink =
    link(PlatformSplitBundle.message(decryptString(1673065744, -1673048477, 81425663049240L.toInt())), lifetime = lifetime) {
      getModel().resetConfiguration()
    }.apply {
      // Disabling the tab always hides the link. Enabling it shows the link only when a reset
      // would change something.
      getModel().enabledProperty.advise(lifetime) {
        setVisibility(it == true && requireReset())
      }
      // An empty delay text shows the link even if requireReset is false. For example, clearing
      // the direct ping delay box makes the link visible.
      getModel().delayPingDirectProperty.subscribeOnChange(lifetime) {
        setVisibility(it.value.isEmpty() || requireReset())
      }
      getModel().delayPingUiProperty.subscribeOnChange(lifetime) {
        setVisibility(it.value.isEmpty() || requireReset())
      }
      // Any change to a connection setting recomputes the link's visibility from requireReset
      // alone.
      getModel().connectionConfigProperties.forEach {
        it.subscribeOnChange(lifetime) {
          setVisibility(requireReset())
        }
      }
      // Sets the starting visibility before any change event arrives.
      setVisibility(requireReset())
    }

  /**
   * Collapsible panel holding one row for direct pings and one for UI pings. It opens in the
   * stored pingPanelExpanded state and writes each toggle back, so that state outlives the tab.
   */
  private fun pingPanel(pingPanel: VerticalGridBuilder, lifetime: Lifetime) {
    pingPanel.row {
      verticalGrid(decryptString(1875920217, 1875903428, 50983137709664L.toInt())) {
        createPingRow(this, lifetime, kind = PingKind.DIRECT)
        createPingRow(this, lifetime, kind = PingKind.UI)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(1875920216, -1875922660, 50983137709664L.toInt())),
        getModel().componentState.pingPanelExpanded
      ).apply {
        isExpanded.advise(lifetime) {
          getModel().componentState.pingPanelExpanded = it
        }
      }
    }
  }

  /**
   * Lays out five cells in one grid row: the kind's description, the live ping text, a caption,
   * the delay text box and its unit combobox. The kind selects which pair of model properties the
   * row is bound to.
   */
  private fun createPingRow(
    grid: SpanGridBuilder,
    lifetime: Lifetime,
    kind: PingKind,
  ) {
    val textProperty = when (kind) {
      PingKind.DIRECT -> getModel().pingsDirectProperty
      PingKind.UI -> getModel().pingUiProperty
    }
    val delayProperty = when (kind) {
      PingKind.DIRECT -> getModel().delayPingDirectProperty
      PingKind.UI -> getModel().delayPingUiProperty
    }
    // Delay text that does not parse as a Long is cleared before binding, so the box never starts
    // with non-numeric text. For example, "abc" becomes "". Note that "3000000000" is kept, yet
    // the Int-based validation rule below still flags it.
    if (delayProperty.value.value.toLongOrNull() == null) {
      delayProperty.value.set("")
    }
    grid.newRowChild(sizeX = BeSizingType.Fit, sizeY = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      label(kind.description).withSubItemMargin()
    }
    grid.existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      // The monospace font and a 50-wide minimum keep the changing ping text from shifting the
      // following cells.
      label(textProperty, lifetime = lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE).withMinSize(50).withMargin(left = 20)
    }
    grid.existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      label(PlatformSplitBundle.message(decryptString(1940611993, 1940594811, 58112848111778L.toInt()))).withMargin(left = 25)
    }
    grid.existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      textBox(delayProperty.value, lifetime = lifetime)
        .withValidationRule(lifetime, this@ConnectionConfigInternalWidgetTab::intValueTextBoxValidationRule)
        .withMargin(left = 5)
    }
    grid.existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      durationUnitComboBox(lifetime, delayProperty)
    }
  }

  /**
   * Collapsible panel with the transport and wire rows. Its expand state is stored in
   * connectionStatePanelExpanded in the same way as the ping panel.
   */
  private fun connectionStatePanel(connectionStatePanel: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
    connectionStatePanel.row {
      verticalGrid(decryptString(84658253, -84656582, 36451472081783L.toInt())) {
        transportPanel(transportPanel = this, lifetime = lifetime, project)
        wirePanel(wirePanel = this, lifetime = lifetime, project)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(84658250, 84642504, 36451472081783L.toInt())),
        getModel().componentState.connectionStatePanelExpanded
      ).apply {
        isExpanded.advise(lifetime) {
          getModel().componentState.connectionStatePanelExpanded = it
        }
      }
    }
  }

  /**
   * One row: caption, transport speed text and a button that calls the subclass's dropTransport
   * for the project.
   */
  private fun transportPanel(transportPanel: SpanGridBuilder, lifetime: Lifetime, project: Project) {
    transportPanel.newRowChild(sizeX = BeSizingType.Fit, sizeY = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      label(PlatformSplitBundle.message(decryptString(-636871357, 636870943, 133641565525631L.toInt()))).withSubItemMargin()
    }
    // Fill sizing lets the speed text take the row's spare width, which keeps the drop button at
    // the trailing edge.
    transportPanel.existingRowChild(sizeX = BeSizingType.Fill, colSpan = 1, isAnchor = false) {
      label(getModel().transportSpeedStateProperty, lifetime = lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    transportPanel.existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      button(PlatformSplitBundle.message(decryptString(2138079568, 2138107560, 132042317679215L.toInt())), lifetime = lifetime) {
        dropTransport(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * One row: caption, wire connection state text and a button that calls the subclass's dropWire
   * for the project.
   */
  private fun wirePanel(wirePanel: SpanGridBuilder, lifetime: Lifetime, project: Project) {
    wirePanel.newRowChild(sizeX = BeSizingType.Fit, sizeY = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      label(PlatformSplitBundle.message(decryptString(-808986434, -808998424, 66472399836032L.toInt()))).withSubItemMargin()
    }
    wirePanel.existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      label(getModel().wireConnectionStateProperty, lifetime = lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    wirePanel.existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      button(PlatformSplitBundle.message(decryptString(599090312, -599092271, 87862745051065L.toInt())), lifetime = lifetime) {
        dropWire(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Collapsible panel for the connection settings. Its expand state is kept in
   * connectionConfigPanelExpanded.
   */
  private fun connectionConfigPanel(connectionConfigPanel: VerticalGridBuilder, lifetime: Lifetime) {
    connectionConfigPanel.row {
      verticalGrid(decryptString(-1645166583, 1645157606, 7694936214329L.toInt())) {
        connectionControlPanel(connectionControlPanel = this, lifetime = lifetime)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(-1645166582, -1645177465, 7694936214329L.toInt())),
        getModel().componentState.connectionConfigPanelExpanded
      ).apply {
        isExpanded.advise(lifetime) {
          getModel().componentState.connectionConfigPanelExpanded = it
        }
      }
    }
  }

  /**
   * The argument is a SpanGridBuilder, so Kotlin overload resolution selects the SpanGridBuilder
   * overload below, not the VerticalGridBuilder one above.
   */
  private fun connectionControlPanel(connectionControlPanel: SpanGridBuilder, lifetime: Lifetime) {
    connectionConfigPanel(connectionConfigPanel = connectionControlPanel, lifetime = lifetime)
  }

  /**
   * Adds one grid row per model setting, in the model's list order. These are the same properties
   * the reset link listens to.
   */
  private fun connectionConfigPanel(connectionConfigPanel: SpanGridBuilder, lifetime: Lifetime) {
    val properties = getModel().connectionConfigProperties
    properties.forEach {
      addConnectionConfigProperty(connectionConfigPanel, lifetime, it)
    }
  }

  /**
   * Builds a row with the setting's name, a validated text box and a trailing unit control chosen
   * by the property's subtype.
   */
  private fun addConnectionConfigProperty(
    grid: SpanGridBuilder,
    lifetime: Lifetime,
    property: ConnectionConfigProperty<*>,
  ) {
    grid.newRowChild(sizeX = BeSizingType.Fit, sizeY = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      label(property.name).withSubItemMargin()
    }
    // Same normalization as for ping delays: text that is not a valid Long is replaced by an empty
    // string before the text box binds to it.
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    grid.existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      textBox(property.value, lifetime = lifetime)
        .withValidationRule(lifetime, this@ConnectionConfigInternalWidgetTab::intValueTextBoxValidationRule)
        .withMargin(left = 10)
    }
    // Duration settings get a unit combobox and integer settings get a fixed suffix label. Any
    // other subtype makes building the tab fail with an error.
    val control = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime = lifetime)
      else -> error(decryptString(1013262587, -1013253584, 37775250646000L.toInt()))
    }
    grid.existingRowChild(sizeX = BeSizingType.Fit, colSpan = 1, isAnchor = false) {
      control.withMargin(left = 5)
    }
  }

  /**
   * Accepts only text that parses as a non-negative Int. For example, "" and "1.5" fail the parse,
   * "-1" fails the sign check, and "0" or "250" pass.
   */
  private fun intValueTextBoxValidationRule(
    valueString: String
  ): ValidationCheckResult {
    val number = valueString.toIntOrNull()
                 ?: return ValidationCheckResult(decryptString(1727073005, -1727076482, 78956110889447L.toInt()))
    if (number < 0) return ValidationCheckResult(decryptString(1727073002, 1727078047, 78956110889447L.toInt()))

    return ValidationCheckResult(null, null, ValidationStates.validationPassed)
  }

  /**
   * Offers the model's durationUnitValues list, two-way bound to the property's unit, shows each
   * unit through shorten, and caps the box at 150 wide.
   */
  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl =
    combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) {
      label(it.shorten())
    }.withMargin(left = 5).withMaxSize(width = 150)

  /**
   * Shared left indent for caption labels, so they sit under their collapsible panel's title.
   */
  protected fun BeControl.withSubItemMargin(): BeControl = withMargin(left = SUB_ITEM_MARGIN_LEFT)

  @NlsSafe
  private fun DurationUnit.shorten() =
    if (this == DurationUnit.MILLISECONDS) decryptString(-1898345797, -1898317220, 66007454040500L.toInt()) else name

  companion object {
    private const val SUB_ITEM_MARGIN_LEFT = 20
    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    // Encoded string table; each entry is decoded on first use and cached in decodedStrings.
    private val encodedStrings: Array<String?> = decodeStringTable()
    /**
     * Cache indexed like encodedStrings. A slot is filled the first time decryptString succeeds
     * for that index.
     */
    private val decodedStrings = arrayOfNulls<String>(44)

    // Splits the packed string blocks into length-prefixed chunks and unmasks each of them.
    private fun decodeStringTable(): Array<String?> {
      val strings = arrayOfNulls<String>(44)
      var count = 0
      var data = ""
      // Initial state for the first block: the first chunk length, the position before the first
      // chunk, and the mixer passed to unmaskChunk.
      var chunkLength = 17
      var position = -1
      var mixer = 6
      var secondBlock = false
      var finished = false
      while (!finished) {
        position++
        if (data.isNotEmpty()) strings[count++] = unmaskChunk(data.substring(position, position + chunkLength), mixer)
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
        }
        else if (secondBlock) {
          finished = true
        }
        else {
          data = ""
          chunkLength = 73
          position = -1
          mixer = 24
          secondBlock = true
        }
      }
      return strings
    }

    /**
     * XORs each character with mixer xor a key that cycles every 7 positions. For example, with
     * mixer 6, index 9 takes key 81 (9 % 7 = 2), so that character is XORed with 87.
     */
    private fun unmaskChunk(chunk: String, mixer: Int): String {
      val chars = chunk.toCharArray()
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 14
          1 -> 23
          2 -> 81
          3 -> 28
          4 -> 26
          5 -> 85
          else -> 127
        }
        chars[index] = (chars[index].code xor (mixer xor key)).toChar()
      }
      // Interning makes equal results share one String instance.
      return String(chars).intern()
    }

    private fun decryptString(indexBits: Int, maskBits: Int, key: Int): String {
      // The three inputs are combined into a table slot. The result has to fall within 0..43, the
      // size of both arrays, or the lookups below throw.
      val index = (indexBits xor key xor 0x4b19) and 0xffff
      decodedStrings[index]?.let { return it }
      // A slot with no encoded entry yields an empty string, and that value is not cached.
      val chars = encodedStrings[index]?.toCharArray() ?: return ""
      // The low byte of the first character selects an offset, which is subtracted from both
      // starting masks.
      val offset = tableOffset(chars[0].code and 0xff)
      val mixed = maskBits xor key
      // The starting masks are the low and second bytes of maskBits xor key, each minus the offset
      // and wrapped into 0..255. For example, a low byte of 16 with an offset of 181 gives 16 -
      // 181 + 256 = 91.
      var evenMask = (mixed and 0xff) - offset
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - offset
      if (oddMask < 0) {
        oddMask += 256
      }
      // Even and odd positions use separate masks. After each character, its mask is rotated right
      // by 3 within 8 bits and XORed with the just-unmasked character. Each mask therefore depends
      // on the output so far, and the characters must be processed strictly in order.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenMask).toChar()
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
        }
      }
      // The result is stored so that later calls with the same index return it without unmasking
      // again.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }

    /**
     * Fixed lookup from a byte value to an offset. The caller masks its input to 0..255, so only
     * 255 reaches the else branch.
     */
    private fun tableOffset(value: Int): Int = when (value) {
      0 -> 181
      1 -> 72
      2 -> 152
      3 -> 226
      4 -> 109
      5 -> 233
      6 -> 194
      7 -> 150
      8 -> 93
      9 -> 68
      10 -> 53
      11 -> 133
      12 -> 102
      13 -> 88
      14 -> 186
      15 -> 251
      16 -> 213
      17 -> 103
      18 -> 13
      19 -> 47
      20 -> 82
      21 -> 225
      22 -> 253
      23 -> 170
      24 -> 81
      25 -> 144
      26 -> 80
      27 -> 121
      28 -> 232
      29 -> 198
      30 -> 235
      31 -> 116
      32 -> 23
      33 -> 115
      34 -> 171
      35 -> 126
      36 -> 145
      37 -> 65
      38 -> 30
      39 -> 28
      40 -> 25
      41 -> 91
      42 -> 168
      43 -> 66
      44 -> 238
      45 -> 255
      46 -> 27
      47 -> 70
      48 -> 51
      49 -> 217
      50 -> 60
      51 -> 173
      52 -> 34
      53 -> 75
      54 -> 220
      55 -> 206
      56 -> 185
      57 -> 192
      58 -> 156
      59 -> 20
      60 -> 207
      61 -> 250
      62 -> 242
      63 -> 190
      64 -> 208
      65 -> 248
      66 -> 227
      67 -> 224
      68 -> 169
      69 -> 15
      70 -> 11
      71 -> 94
      72 -> 147
      73 -> 131
      74 -> 165
      75 -> 209
      76 -> 125
      77 -> 237
      78 -> 12
      79 -> 100
      80 -> 67
      81 -> 166
      82 -> 18
      83 -> 239
      84 -> 8
      85 -> 0
      86 -> 176
      87 -> 215
      88 -> 218
      89 -> 177
      90 -> 2
      91 -> 143
      92 -> 164
      93 -> 222
      94 -> 178
      95 -> 9
      96 -> 111
      97 -> 21
      98 -> 33
      99 -> 243
      100 -> 200
      101 -> 4
      102 -> 118
      103 -> 241
      104 -> 63
      105 -> 205
      106 -> 214
      107 -> 108
      108 -> 38
      109 -> 58
      110 -> 16
      111 -> 7
      112 -> 249
      113 -> 130
      114 -> 140
      115 -> 158
      116 -> 204
      117 -> 105
      118 -> 240
      119 -> 197
      120 -> 155
      121 -> 123
      122 -> 189
      123 -> 64
      124 -> 89
      125 -> 78
      126 -> 162
      127 -> 184
      128 -> 180
      129 -> 113
      130 -> 95
      131 -> 101
      132 -> 136
      133 -> 14
      134 -> 10
      135 -> 151
      136 -> 146
      137 -> 5
      138 -> 138
      139 -> 104
      140 -> 48
      141 -> 29
      142 -> 182
      143 -> 148
      144 -> 195
      145 -> 87
      146 -> 119
      147 -> 139
      148 -> 31
      149 -> 236
      150 -> 99
      151 -> 114
      152 -> 35
      153 -> 234
      154 -> 179
      155 -> 42
      156 -> 244
      157 -> 17
      158 -> 212
      159 -> 210
      160 -> 112
      161 -> 193
      162 -> 134
      163 -> 96
      164 -> 69
      165 -> 22
      166 -> 90
      167 -> 1
      168 -> 124
      169 -> 229
      170 -> 128
      171 -> 97
      172 -> 174
      173 -> 221
      174 -> 54
      175 -> 110
      176 -> 98
      177 -> 86
      178 -> 135
      179 -> 160
      180 -> 149
      181 -> 62
      182 -> 154
      183 -> 211
      184 -> 77
      185 -> 32
      186 -> 161
      187 -> 203
      188 -> 247
      189 -> 228
      190 -> 79
      191 -> 188
      192 -> 254
      193 -> 223
      194 -> 84
      195 -> 219
      196 -> 6
      197 -> 71
      198 -> 61
      199 -> 230
      200 -> 120
      201 -> 50
      202 -> 246
      203 -> 129
      204 -> 167
      205 -> 26
      206 -> 142
      207 -> 245
      208 -> 157
      209 -> 85
      210 -> 163
      211 -> 74
      212 -> 40
      213 -> 83
      214 -> 172
      215 -> 141
      216 -> 107
      217 -> 45
      218 -> 202
      219 -> 196
      220 -> 3
      221 -> 57
      222 -> 132
      223 -> 201
      224 -> 49
      225 -> 36
      226 -> 37
      227 -> 24
      228 -> 92
      229 -> 19
      230 -> 43
      231 -> 76
      232 -> 137
      233 -> 216
      234 -> 55
      235 -> 199
      236 -> 122
      237 -> 46
      238 -> 41
      239 -> 159
      240 -> 252
      241 -> 191
      242 -> 56
      243 -> 39
      244 -> 106
      245 -> 175
      246 -> 183
      247 -> 44
      248 -> 73
      249 -> 187
      250 -> 117
      251 -> 153
      252 -> 127
      253 -> 231
      254 -> 59
      else -> 52
    }
  }
}
