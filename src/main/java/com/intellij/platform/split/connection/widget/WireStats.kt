/*
 * Keeps one process-wide list of wires whose traffic is counted and renders their speeds as one
 * line of text. register adds an entry that is removed again when its lifetime terminates.
 * Building the text calls updateSpeeds on each counter before reading it, so reading has a side
 * effect on the counters.
 */
package com.intellij.platform.split.connection.widget

import com.intellij.platform.split.connection.traffic.TrafficCounter
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class RegisteredWire(val name: String, val counter: TrafficCounter)

/** The wires whose traffic is counted, each while its lifetime lives. */
class WireStatsRegistryService {
  /**
   * A copy-on-write list, so registration and removal on termination can happen on any thread
   * while readers take snapshots.
   */
  private val wires = CopyOnWriteArrayList<RegisteredWire>()

  /**
   * A copy, so later registrations do not change a list a caller already holds.
   */
  val registeredWires: List<RegisteredWire> get() = wires.toList()

  fun register(lifetime: Lifetime, name: String, counter: TrafficCounter) {
    val wire = RegisteredWire(name, counter)
    wires.add(wire)
    // RegisteredWire has no equals, so removal is by identity: two wires with the same name and
    // counter stay separate entries.
    lifetime.onTermination { wires.remove(wire) }
  }

  companion object {
    private val instance = WireStatsRegistryService()

    fun getInstance(): WireStatsRegistryService = instance
  }
}

object WireStatsPresentationUtil {
  /** The speeds of each wire since the previous call, as the debug tab shows them. */
  fun getWireStatsPresentableText(wires: List<RegisteredWire>): String {
    if (wires.isEmpty()) return "no wires"
    return wires.joinToString("; ") {
      it.counter.updateSpeeds()
      "${it.name}: in ${formatSpeed(it.counter.inSpeedValue)}, out ${formatSpeed(it.counter.outSpeedValue)}"
    }
  }

  /**
   * Binary units with one decimal: 1536 gives "1.5 KB/s", 1023 gives "1023 B/s" and 2097152 gives
   * "2.0 MB/s".
   */
  private fun formatSpeed(bytesPerSecond: Long): String = when {
    bytesPerSecond >= 1024 * 1024 -> "%.1f MB/s".format(bytesPerSecond / 1024.0 / 1024.0)
    bytesPerSecond >= 1024 -> "%.1f KB/s".format(bytesPerSecond / 1024.0)
    else -> "$bytesPerSecond B/s"
  }
}
