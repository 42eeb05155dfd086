// Stand-in for the host platform's lifetime-bound message bus subscription (com.jetbrains.rd.platform.util).
package com.jetbrains.rd.platform.util

import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/** Subscribes [handler] to [topic] while [lifetime] lives. */
fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  if (lifetime.isNotAlive) return
  lifetime.onTermination(subscribe(topic, handler))
}
