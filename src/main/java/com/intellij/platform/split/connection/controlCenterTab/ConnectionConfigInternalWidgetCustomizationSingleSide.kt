package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.annotations.ApiStatus

/** A tab of the host's control center that one side of the connection shows. */
@ApiStatus.Internal
interface ConnectionConfigInternalWidgetCustomizationSingleSide {
  /**
   * Callers check this before they build the control.
   */
  fun isAvailable(project: Project): Boolean

  /** The tab's control; it lives, with everything it binds, on [lifetime]. */
  fun getControl(lifetime: Lifetime, project: Project): BeControl
}
