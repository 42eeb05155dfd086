// Stand-in for the host IDE's message bus (com.intellij.util.messages): topics with subscribed listeners.
package com.intellij.util.messages

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val listeners = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  /** Adds [handler] to the listeners of [topic]; the returned function removes it. */
  fun <L : Any> subscribe(topic: Topic<L>, handler: L): () -> Unit {
    val topicListeners = listeners.computeIfAbsent(topic) { CopyOnWriteArrayList() }
    topicListeners.add(handler)
    return { topicListeners.remove(handler) }
  }

  /** Hands [event] to every listener of [topic], on this thread. */
  fun <L : Any> publish(topic: Topic<L>, event: L.() -> Unit) {
    listeners[topic]?.forEach { topic.listenerClass.cast(it).event() }
  }
}
