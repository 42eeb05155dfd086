/*
 * Keeps the tab's values as number-and-unit pairs, plus the expanded flags of its three panels.
 * The ping delays start at 0 ms. The three connection durations start from the connection
 * settings' defaults, expressed in the factory's default unit.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.openapi.components.BaseState
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.core.settings.ConnectionSettings
import kotlin.time.DurationUnit

/** A duration as the tab keeps it: the number typed and its unit. */
data class ConnectionConfigDurationStateProperty(var value: Long, var unit: DurationUnit)

/** What the tab keeps between its showings: its values, and which panels are expanded. */
class ConnectionConfigurationWidgetState : BaseState() {
  var delayPingDirect by property { ConnectionConfigDurationStateProperty(0, DurationUnit.MILLISECONDS) }
  var delayPingUi by property { ConnectionConfigDurationStateProperty(0, DurationUnit.MILLISECONDS) }
  var connectionIdleTimeout by property { settingDefault(ConnectionSettings.idleTimeoutKey) }
  var pingsInterval by property { settingDefault(ConnectionSettings.pingsIntervalKey) }
  var transportLifetimeTerminationDelay by property { settingDefault(ConnectionSettings.transportLifetimeTerminationDelayKey) }

  var pingPanelExpanded by property { true }
  var connectionStatePanelExpanded by property { true }
  var connectionConfigPanelExpanded by property { true }

  /**
   * For example, an idle timeout of 30 s gives (30, SECONDS) and a termination delay of 5 s gives
   * (5, SECONDS). A key the factory does not know gives 0. The factory takes its defaults from the
   * settings when it is first used, so later changes to the settings do not move these defaults.
   */
  private fun settingDefault(key: String) = ConnectionPropertyFactory.DEFAULT_UNIT.let {
    ConnectionConfigDurationStateProperty(ConnectionPropertyFactory.defaultValue(key, it), it)
  }
}
