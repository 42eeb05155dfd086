// Stand-in for the host IDE's client sessions (com.intellij.openapi.client): the session of the client that
// the host is serving now, which the host sets.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

class ClientAppSession(val clientId: ClientId)

object ClientSessionsUtil {
  @Volatile
  var currentSession: ClientAppSession? = null

  @Suppress("UNUSED_PARAMETER")
  fun getCurrentSession(application: Application): ClientAppSession = currentSession ?: error("no current client session")
}
