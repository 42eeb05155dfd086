/*
 * Abstract ConnectionException subtype that leaves the message and optional cause to concrete
 * subclasses.
 */
package com.intellij.platform.split.connection.exception

abstract class ConnectionFailureException(cause: Throwable? = null) : ConnectionException(cause)
