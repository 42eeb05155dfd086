/*
 * Abstract ConnectionException subtype that leaves the message and optional cause to concrete
 * subclasses.
 */
package com.intellij.platform.split.connection.exception

abstract class ConnectionStateException(cause: Throwable? = null) : ConnectionException(cause)
