package com.intellij.platform.split.connection.retry

import com.intellij.platform.split.connection.flow.ConnectionStatus

internal class DisconnectLambda(private val retryConnection: RetryConnection) {
  suspend operator fun invoke() {
    try {
      RetryConnection.runConnect(retryConnection)
    } finally {
      // However the run ends, the connection state falls back to unknown
      retryConnection.connected.update(ConnectionStatus.UNKNOWN)
    }
  }
}
