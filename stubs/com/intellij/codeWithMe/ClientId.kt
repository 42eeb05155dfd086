// Stand-in for the host IDE's client identifier (com.intellij.codeWithMe.ClientId).
package com.intellij.codeWithMe

import com.intellij.openapi.client.ClientSessionsUtil

data class ClientId(val value: String) {
  companion object {
    /** The client of the session the host serves now; null outside of one. */
    val currentOrNull: ClientId? get() = ClientSessionsUtil.currentSession?.clientId
  }
}
