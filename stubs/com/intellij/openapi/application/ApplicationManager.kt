// Stand-in for the host IDE's application (com.intellij.openapi.application): its services, each created on
// first request, and its message bus.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus

class Application internal constructor() {
  private val services = HashMap<Class<*>, Any>()

  val messageBus: MessageBus = MessageBus()

  fun <T : Any> getService(serviceClass: Class<T>): T? =
    serviceClass.cast(synchronized(services) { services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() } })
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
