// Stand-in for the host's UI DSL validation result (com.jetbrains.rd.ui.bedsl.dsl.util): a message refuses the
// value unless the state says it passed.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

data class ValidationCheckResult(
  val message: String?,
  val tooltip: String? = null,
  val state: ValidationStates = ValidationStates.validationError,
)
