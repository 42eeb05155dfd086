/*
 * Maps an integer code to the ConnectionState whose ordinal equals it, by a linear scan of the
 * enum values; the companion builds a fresh instance on each call.
 */
package com.intellij.platform.split.connection.flow

internal class StateLookup private constructor() {

  fun findState(code: Int): ConnectionState {
    val connectionStates = ConnectionState.values()
    for (state in connectionStates) {
      if (state.ordinal == code) {
        return state
      }
    }
    // Reached when no ordinal matches, such as a negative code or one at or past the constant
    // count; error throws IllegalStateException.
    error("$ERROR$code")
  }

  companion object {
    private val ERROR = ""

    fun findState(code: Int): ConnectionState = StateLookup().findState(code)
  }
}
