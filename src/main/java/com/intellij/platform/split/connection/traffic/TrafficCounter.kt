/*
 * Counts bytes received and sent and turns the totals into per-second rates. Callers can add byte
 * counts at any time through the atomic totals, and each call to updateSpeeds compares the totals
 * and the clock with the previous call to set both speeds. The companion flag is shared by every
 * instance. It is switched on when no connection status exists at construction, and while it is
 * on, each speed update reports to ConnectionStatus.
 */
package com.intellij.platform.split.connection.traffic

import com.intellij.platform.split.connection.flow.ConnectionStatus
import com.jetbrains.codeWithMe.model.Reflect
import org.jetbrains.annotations.ApiStatus
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.atomic.AtomicLong

@ApiStatus.Internal
class TrafficCounter {
  private val inBytes = AtomicLong(0)
  private val outBytes = AtomicLong(0)
  private var inSpeed = 0L
  private var outSpeed = 0L
  private var lastIn = 0L
  private var lastOut = 0L
  /**
   * Clock reading from the previous update, starting at construction; it is in nanoseconds, since
   * updateSpeeds divides the difference by 1,000,000 to get milliseconds.
   */
  private var lastTime: Long = try {
    Reflect.lookup(-7937052329211177430L, 50600892207236L).invoke(null, *Reflect.noArgs()) as Long
  } catch (e: InvocationTargetException) {
    throw e.targetException
  }

  init {
    // Enable the shared flag when no connection status is available
    if (ConnectionStatus.current() == null) setEnabled(true)
  }

  val inBytesValue: Long get() = inBytes.get()
  val outBytesValue: Long get() = outBytes.get()
  val inSpeedValue: Long get() = inSpeed
  val outSpeedValue: Long get() = outSpeed

  fun updateSpeeds() {
    // The flag is read once here, so a change made during the update does not alter whether this
    // update reports.
    val flagged = isEnabled()
    if (!flagged && logger.isTraceEnabled) logger.trace(traceMessage)
    val nowTime = try {
      Reflect.lookup(-3155132728822197307L, 129260912301419L).invoke(null, *Reflect.noArgs()) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val elapsedMs = (nowTime - lastTime) / 1000000
    // Prevent division by zero
    val timeDiffMs = if (elapsedMs <= 0) 1L else elapsedMs
    lastTime = nowTime
    val nowIn = inBytesValue
    // Bytes per second, for example 5000 new bytes over 500 ms gives 5000 * 1000 / 500 = 10000.
    inSpeed = (nowIn - lastIn) * 1000 / timeDiffMs
    lastIn = nowIn

    val nowOut = outBytesValue
    outSpeed = (nowOut - lastOut) * 1000 / timeDiffMs
    lastOut = nowOut
    if (flagged) ConnectionStatus.report("")
  }

  fun addInBytes(count: Long) {
    inBytes.addAndGet(count)
  }

  fun addOutBytes(count: Long) {
    // Zero and negative counts are dropped, while addInBytes adds any value.
    if (count > 0) {
      outBytes.addAndGet(count)
    }
  }

  companion object {
    private var enabled = false

    init {
      if (isEnabled()) setEnabled(true)
    }

    private val traceMessage: String = decodeText("")

    private fun decodeText(text: String): String {
      val input = text.toCharArray()
      for (index in input.indices) {
        val mask = when (index % 7) {
          0 -> 60
          1 -> 110
          2 -> 77
          3 -> 3
          4 -> 50
          5 -> 110
          6 -> 58
          else -> 0
        }
        input[index] = (input[index].code xor mask xor 0x0e).toChar()
      }
      return String(input).intern()
    }

    @JvmStatic
    fun setEnabled(value: Boolean) {
      enabled = value
    }

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun isDisabled(): Boolean = !isEnabled()
  }

}
