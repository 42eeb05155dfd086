package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.util.messages.Topic
import org.jetbrains.annotations.ApiStatus

/** Switches the connection configuration widget on or off from elsewhere in the host. */
@ApiStatus.Internal
interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    // Every subscriber on the bus gets the new on or off state published on this topic.
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> = Topic(ConnectionConfigurationWidgetInternalListener::class.java)
  }
}
