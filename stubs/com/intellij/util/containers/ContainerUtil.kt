// Stand-in for the host IDE's collection helpers (com.intellij.util.containers).
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  @JvmStatic
  fun <T> createConcurrentList(): MutableList<T> = CopyOnWriteArrayList()
}
