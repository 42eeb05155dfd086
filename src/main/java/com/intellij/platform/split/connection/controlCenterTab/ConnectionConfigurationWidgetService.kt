package com.intellij.platform.split.connection.controlCenterTab

import org.jetbrains.annotations.ApiStatus

/** Whether the connection configuration tab is shown, and whether its settings are applied. */
@ApiStatus.Internal
class ConnectionConfigurationWidgetService {
  /**
   * Volatile, so a change made on one thread is seen at once by readers on others.
   */
  @Volatile
  var isEnabled: Boolean = false

  /** The service serves the tab wherever it is installed. */
  fun isAvailable(): Boolean = true
}
