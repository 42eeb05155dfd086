package com.intellij.platform.split.connection.client.transport.retry

import com.intellij.platform.split.connection.exception.ConnectionFailureException

/** No transport could be connected. */
class ConnectionException(override val message: String) : ConnectionFailureException()
