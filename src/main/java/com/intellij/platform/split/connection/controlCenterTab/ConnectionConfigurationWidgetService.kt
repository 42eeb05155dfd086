package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.util.application
import org.jetbrains.annotations.ApiStatus

/** Whether the connection configuration tab is shown, and whether its settings are applied. */
@ApiStatus.Internal
class ConnectionConfigurationWidgetService {
  @Volatile
  var isEnabled: Boolean = false

  /** The tab is a debug tool: it is there when the host runs in internal mode. */
  fun isAvailable(): Boolean = application.isInternal
}
