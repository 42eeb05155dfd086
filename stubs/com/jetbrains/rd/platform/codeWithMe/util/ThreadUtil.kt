// Stand-in for the host's thread helpers (com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil).
package com.jetbrains.rd.platform.codeWithMe.util

import com.intellij.openapi.diagnostic.Logger

object ThreadUtil {
  private val logger = Logger.getInstance(ThreadUtil::class.java)

  /** Interrupts [thread]'s waiting and waits up to [timeoutMillis] for it to end; a thread never waits for itself. */
  fun gracefullyJoinThread(thread: Thread, timeoutMillis: Long = 5000) {
    if (thread === Thread.currentThread()) return
    thread.interrupt()
    thread.join(timeoutMillis)
    if (thread.isAlive) logger.warn("Thread ${thread.name} did not end in $timeoutMillis ms")
  }
}
