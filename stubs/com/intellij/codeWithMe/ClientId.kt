// Stand-in for the host IDE's client identifier (com.intellij.codeWithMe.ClientId).
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    private val current = ThreadLocal<ClientId?>()

    /** The client whose request the current thread serves; null outside of one. */
    val currentOrNull: ClientId? get() = current.get()

    fun <T> withClientId(clientId: ClientId, action: () -> T): T {
      val previous = current.get()
      current.set(clientId)
      try {
        return action()
      }
      finally {
        current.set(previous)
      }
    }
  }
}
