package com.intellij.platform.split.connection

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** Waits up to five seconds for [condition]. */
fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 5000
  while (!condition()) {
    // The deadline is checked before each 10 ms sleep, so a condition that never holds fails after
    // about five seconds.
    check(System.currentTimeMillis() < deadline) { "timed out" }
    Thread.sleep(10)
  }
}

/** A loopback address where nothing listens. */
fun deadAddress(): InetSocketAddress = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localSocketAddress as InetSocketAddress }
