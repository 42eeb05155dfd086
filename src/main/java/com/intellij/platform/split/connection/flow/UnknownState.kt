/*
 * Singleton ConnectionStatus built with code 2, whose toString returns the private STATUS text.
 */
package com.intellij.platform.split.connection.flow

object UnknownState : ConnectionStatus(2) {

  override fun toString(): String = STATUS

  private val STATUS = ""
}
