package com.intellij.platform.split.connection.retry

import com.intellij.platform.split.connection.flow.ConnectionStatus

internal class DisconnectLambda(private val socketConnection: SocketConnection) {
  suspend operator fun invoke() {
    try {
      SocketConnection.runConnect(socketConnection)
    } finally {
      // However the run ends, the connection state falls back to unknown
      socketConnection.connected.update(ConnectionStatus.UNKNOWN)
    }
  }
}
