/*
 * Holds a connection status as a reactive property with a lock and rules on which status changes
 * are allowed. The value setter and trySetValue both call updateValue under the lock, then fire
 * the change signal after the lock is released, and only when the value really changed.
 * Subscribers use advise, which hands over the current value before subscribing, or asFlow. reset
 * puts the status back to Initial without notifying anyone. The companion builds the texts of the
 * thrown error messages on demand and caches each one by slot.
 */
package com.intellij.platform.split.connection.flow

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ConnectedProperty : IProperty<ConnectionStatus>, IPropertyViewWithFlow<ConnectionStatus> {
  /**
   * Guards current; it is reentrant, so trySetValue can hold it while updateValue takes it again.
   */
  private val lock = ReentrantLock()
  private var current: ConnectionStatus = ConnectionStatus.Initial
  private val signal = Signal<ConnectionStatus>()

  override var value: ConnectionStatus
    get() = current
    set(newValue) {
      // updateValue throws IllegalStateException for a forbidden transition, and then nothing is
      // fired.
      if (updateValue(newValue)) {
        signal.fire(newValue)
      }
    }

  override fun set(newValue: ConnectionStatus) {
    value = newValue
  }

  fun update(newValue: ConnectionStatus) = set(newValue)

  override val change: ISource<ConnectionStatus> get() = signal

  fun trySetValue(newValue: ConnectionStatus): Boolean {
    // only applies while the property is initial or established
    val changed = lock.withLock {
      // value is read inside the same lock that updateValue takes, so no other writer can change
      // the status between this check and the update.
      if (value == ConnectionStatus.Initial || value == EstablishedStatus) {
        updateValue(newValue)
      }
      else {
        false
      }
    }
    if (!changed) return false
    // Fired after the lock is released, so handlers run without holding it.
    signal.fire(newValue)
    return true
  }

  fun setThen(newValue: ConnectionStatus, block: () -> Unit) {
    // block runs only when the status actually changed, not when it was equal, ignored or outside
    // Initial and EstablishedStatus.
    if (trySetValue(newValue)) {
      block()
    }
  }

  override fun asFlow(): Flow<ConnectionStatus> = ConnectionFlow(this)

  private fun updateValue(newValue: ConnectionStatus): Boolean {
    val seed = 65828854509683L.toInt()
    val changed: Boolean
    lock.withLock {
      val oldValue = current
      // This return leaves updateValue from inside withLock, which still releases the lock; equal
      // values never fire the signal.
      if (oldValue == newValue) return false

      // Initial can never be set through here, only through reset.
      if (newValue == ConnectionStatus.Initial) {
        error(decodeString(109248013, -109234996, seed) + oldValue + decodeString(109248010, 109226655, seed))
      }

      // For example, from ConnectedStatus a new Unknown or ConnectedStatus returns false and
      // leaves current as it was, while ErrorStatus or EstablishedStatus throws. Only old statuses
      // outside these three branches, such as Initial or EstablishedStatus, reach the else branch
      // and store the new value.
      changed = when (oldValue) {
        is ErrorStatus -> { // previous state is ErrorStatus
          when (newValue) {
            is ConnectionStatus.Initial -> error(decodeString(109248011, -109231246, seed))
            is ErrorStatus -> return false
            is ConnectionStatus.Unknown -> return false
            is ConnectedStatus -> error(decodeString(109248008, -109234502, seed) + oldValue + decodeString(109248009, 109229199, seed) + newValue)
            is EstablishedStatus -> error(decodeString(109248006, -109238002, seed) + oldValue + decodeString(109248007, 109227328, seed) + newValue)
          }
        }
        is ConnectedStatus -> { // previous state is ConnectedStatus
          when (newValue) {
            is ConnectionStatus.Initial -> error(decodeString(109248004, -109234170, seed))
            is ErrorStatus -> error(decodeString(109248006, -109238002, seed) + oldValue + decodeString(109248007, 109227328, seed) + newValue)
            is ConnectionStatus.Unknown -> return false
            is ConnectedStatus -> return false
            is EstablishedStatus -> error(decodeString(109248006, -109238002, seed) + oldValue + decodeString(109248007, 109227328, seed) + newValue)
          }
        }
        is ConnectionStatus.Unknown -> { // previous state is Unknown
          when (newValue) {
            is ConnectionStatus.Initial -> error(decodeString(109248004, -109234170, seed))
            is ErrorStatus, is EstablishedStatus, is ConnectedStatus -> error(decodeString(109248006, -109238002, seed) + oldValue + decodeString(109248007, 109227328, seed) + newValue)
            is ConnectionStatus.Unknown -> return false
          }
        }
        else -> {
          current = newValue
          true
        }
      }
    }
    return changed
  }

  override fun advise(lifetime: Lifetime, handler: (ConnectionStatus) -> Unit) {
    // A dead lifetime gets neither the current value nor a subscription.
    if (!lifetime.isAlive) return

    // Holding the lock keeps updateValue from changing current between the handler's first call
    // and the subscription.
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  fun reset() {
    lock.withLock {
      // Skips updateValue, which would throw for Initial, and fires no change.
      current = ConnectionStatus.Initial
    }
  }

  companion object {
    /** True while the transport may still work: from the start state until it is closed or failed. */
    fun isActive(property: ConnectedProperty): Boolean =
      property.value.let { it == ConnectionStatus.Initial || it == EstablishedStatus || it == ConnectedStatus }

    /** True once the transport is established and its streams can be read. */
    fun isConnected(property: ConnectedProperty): Boolean = property.value.let { it == EstablishedStatus || it == ConnectedStatus }

    // strings are kept encoded and decoded on first use
    private val CHUNK_KEYS = intArrayOf(58, 61, 38, 79, 82, 24, 77)

    private val SUBSTITUTION_TABLE = intArrayOf(
      55, 173, 243, 172, 196, 26, 119, 171, 121, 45, 165, 224, 41, 253, 16, 110,
      47, 30, 129, 203, 177, 79, 108, 241, 252, 21, 158, 132, 199, 101, 93, 169,
      251, 104, 240, 59, 162, 238, 130, 94, 31, 144, 118, 255, 24, 250, 193, 235,
      207, 192, 60, 113, 211, 244, 109, 6, 206, 134, 98, 182, 57, 35, 77, 181,
      19, 92, 65, 239, 96, 151, 95, 44, 222, 154, 28, 90, 81, 3, 74, 184,
      0, 163, 7, 208, 237, 230, 210, 68, 27, 217, 136, 10, 117, 135, 226, 40,
      106, 14, 53, 17, 145, 180, 148, 38, 228, 245, 23, 219, 186, 170, 116, 194,
      122, 2, 140, 139, 42, 166, 75, 205, 100, 138, 33, 195, 73, 125, 248, 188,
      227, 69, 201, 4, 212, 249, 231, 49, 11, 214, 159, 229, 160, 70, 168, 190,
      133, 43, 120, 107, 161, 29, 63, 8, 76, 123, 209, 12, 157, 87, 111, 78,
      142, 183, 82, 124, 147, 200, 221, 103, 126, 34, 246, 91, 102, 88, 137, 213,
      37, 39, 32, 233, 58, 48, 36, 175, 85, 99, 141, 174, 13, 15, 89, 204,
      234, 52, 254, 72, 146, 86, 149, 223, 127, 167, 9, 105, 61, 115, 179, 5,
      225, 153, 218, 66, 128, 64, 232, 51, 150, 236, 197, 56, 84, 71, 143, 216,
      50, 22, 198, 112, 20, 156, 242, 80, 67, 247, 131, 83, 114, 97, 62, 54,
      202, 46, 164, 25, 1, 185, 189, 18, 155, 187, 178, 152, 191, 215, 176, 220,
    )

    /**
     * Both arrays have 13 slots, so every slot that decodeString computes must fall in 0 to 12.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(13)
    private val decodedStrings: Array<String?> = arrayOfNulls(13)

    init {
      var count = 0
      for ((packed, salt) in listOf("" to 29, "" to 87)) {
        if (packed.isEmpty()) continue
        var position = -1
        // The first chunk has 8 characters. Each later chunk's length is the code of the single
        // character just before it, and that character is skipped by the increment at the top of
        // the loop.
        var chunkLength = 8
        while (true) {
          // Example: position starts at -1, so the first chunk is taken from 0 until 8. The
          // character at 8 gives a length n, and the next chunk is taken from 9 until 9 + n.
          position++
          val chars = packed.substring(position, position + chunkLength).toCharArray()
          for (j in chars.indices) {
            // Each character is XORed with the salt combined with a key that repeats every 7
            // positions.
            chars[j] = (chars[j].code xor (salt xor CHUNK_KEYS[j % 7])).toChar()
          }
          encodedStrings[count++] = String(chars).intern()
          position += chunkLength
          if (position >= packed.length) break
          chunkLength = packed[position].code
        }
      }
    }

    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits pick the slot, and an already built string is returned from the
      // cache.
      val slot = (index xor seed xor 0xffffce7d.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }

      // An empty slot yields an empty string, which is not cached.
      val chars = encodedStrings[slot]?.toCharArray() ?: return ""
      // The low byte of the first character selects a shift from the table. That shift is
      // subtracted from two key bytes, wrapping below zero by adding 256.
      val shift = SUBSTITUTION_TABLE[chars[0].code and 0xff]
      val mixed = key xor seed
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // Even and odd positions use separate keys. After each character, its key is rotated
          // right by 3 within a byte and XORed with the character just produced, so every output
          // depends on the ones before it.
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
