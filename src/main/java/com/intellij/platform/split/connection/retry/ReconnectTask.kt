/*
 * Invoking it makes one Reconnector.reconnect call with the stored reconnector and millisecond
 * bounds.
 */
package com.intellij.platform.split.connection.retry

internal class ReconnectTask(private val reconnector: Reconnector, private val startMillis: Long, private val endMillis: Long) {
  suspend operator fun invoke() {
    Reconnector.reconnect(reconnector, startMillis, endMillis)
  }
}
