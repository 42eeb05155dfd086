/*
 * Abstract base for connection errors; every subclass must supply a non-null message.
 */
package com.intellij.platform.split.connection.exception

abstract class ConnectionException(cause: Throwable? = null) : Exception(cause) {
  abstract override val message: String
}
