// Stand-in for the host IDE's shared executors (com.intellij.util.concurrency).
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val service: ExecutorService = Executors.newCachedThreadPool { Thread(it, "ApplicationPool").apply { isDaemon = true } }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = service
}
