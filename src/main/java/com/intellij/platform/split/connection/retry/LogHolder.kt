/*
 * Shares one logger, registered under the RetryConnection class, across this package.
 */
package com.intellij.platform.split.connection.retry

import com.intellij.openapi.diagnostic.Logger

object LogHolder {
  val log: Logger = Logger.getInstance(RetryConnection::class.java)
}
